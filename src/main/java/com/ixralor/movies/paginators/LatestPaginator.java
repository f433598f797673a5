/*
 * Pages through the latest records by forwarding each offset, the adapter's context and its
 * current records to the latest web service.
 */
package com.ixralor.movies.paginators;

import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.ixralor.api.WebServices;

public class LatestPaginator extends Paginator {

   protected RecordSet getData(final RecordSetAdapter adapter, final int offset) throws Exception {
      return WebServices.latest(adapter.getContext(), offset, adapter.getRecords());
   }

}
