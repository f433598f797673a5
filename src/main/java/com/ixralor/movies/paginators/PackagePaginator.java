/*
 * Pages through the movies of one package; the id string is parsed to an int in the constructor,
 * so a non-numeric or null id fails at once with NumberFormatException.
 */
package com.ixralor.movies.paginators;

import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.ixralor.api.WebServices;

public class PackagePaginator extends Paginator {
   
   private final int mPackageId;
   
   public PackagePaginator(final String id) {
      mPackageId = Integer.parseInt(id);
   }
   
   protected RecordSet getData(final RecordSetAdapter adapter, final int offset) throws Exception {
      return WebServices.packageMovies(adapter.getContext(), mPackageId, offset, adapter.getRecords());
   }
   
}
