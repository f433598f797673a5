/*
 * Pages through one category's records by wrapping the given id in a Record under the key "id" and
 * passing it, with each offset, to the category web service.
 */
package com.ixralor.movies.paginators;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.ixralor.api.WebServices;

public class CategoryPaginator extends Paginator {
   
   private final Record mCategory;
   
   public CategoryPaginator(final String id) {
      mCategory = new Record("id", id);
   }
   
   protected RecordSet getData(final RecordSetAdapter adapter, final int offset) throws Exception {
      return WebServices.getProperCategoryService(adapter.getContext(), mCategory, offset, adapter.getRecords());
   }
   
}
