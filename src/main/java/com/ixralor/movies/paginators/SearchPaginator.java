/*
 * Pages through search results for a term stored unchanged at construction, sending that term with
 * every requested offset to the search web service.
 */
package com.ixralor.movies.paginators;

import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.ixralor.api.WebServices;

public class SearchPaginator extends Paginator {
   
   private final String mTerm;
   
   public SearchPaginator(final String term) {
      mTerm = term;
   }
   
   protected RecordSet getData(final RecordSetAdapter adapter, final int offset) throws Exception {
      return WebServices.search(adapter.getContext(), mTerm, offset, adapter.getRecords());
   }
   
}
