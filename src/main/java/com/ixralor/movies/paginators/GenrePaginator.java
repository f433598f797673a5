/*
 * Pages through one genre's records; the id is parsed to an int once in the constructor, so a
 * non-numeric or null id throws NumberFormatException there rather than on load.
 */
package com.ixralor.movies.paginators;

import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.ixralor.api.WebServices;

public class GenrePaginator extends Paginator {
   
   private final int mGenreId;
   
   public GenrePaginator(final String id) {
      mGenreId = Integer.parseInt(id);
   }
   
   protected RecordSet getData(final RecordSetAdapter adapter, final int offset) throws Exception {
      return WebServices.genre(adapter.getContext(), mGenreId, offset, adapter.getRecords());
   }
   
}
