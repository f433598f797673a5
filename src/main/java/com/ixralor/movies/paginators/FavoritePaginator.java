/*
 * Pages through favorites by forwarding each offset, the adapter's context and its current records
 * to the favorites web service.
 */
package com.ixralor.movies.paginators;

import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.ixralor.api.WebServices;

public class FavoritePaginator extends Paginator {

   protected RecordSet getData(final RecordSetAdapter adapter, final int offset) throws Exception {
      return WebServices.favorites(adapter.getContext(), offset, adapter.getRecords());
   }
   
}
