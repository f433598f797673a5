/*
 * Base for the list paginators: a static factory picks a subclass by type constant, load fetches
 * the first page through the subclass's getData at offset 0, and the lifecycle callbacks drive one
 * footer view inflated by getFooterPreloader. That footer shows a progress view while a page loads
 * and a network error message when loading fails, and it is hidden once loading finishes. A retry
 * is allowed only when a network connection exists.
 */
package com.ixralor.movies.paginators;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.RecordSetPaginator;
import com.ixralor.R;

public abstract class Paginator extends RecordSetPaginator {
   
   public static final int TYPE_SEARCH = 1;
   public static final int TYPE_PACKAGE = 2;
   public static final int TYPE_GENRE = 3;
   public static final int TYPE_CATEGORY = 4;
   public static final int TYPE_FAVORITES = 5;
   public static final int TYPE_LATEST = 6;
   
   /**
    * Returns null for any type outside the six constants, so callers must check the result;
    * favorites and latest ignore id, while genre and package parse it as an int.
    */
   public static Paginator initPaginator(final int type, final String id) {
      Paginator paginator = null;

      switch (type) {
         case TYPE_SEARCH: { paginator = new SearchPaginator(id);   break; }
         case TYPE_PACKAGE:{ paginator = new PackagePaginator(id);  break; }
         case TYPE_GENRE:  { paginator = new GenrePaginator(id);    break; }
         case TYPE_CATEGORY:{paginator = new CategoryPaginator(id); break; }
         case TYPE_FAVORITES:{ paginator = new FavoritePaginator(); break; }
         case TYPE_LATEST: { paginator = new LatestPaginator();     break; }
      }

      return paginator;
   }
   
   public RecordSet load(final RecordSetAdapter adapter) throws Exception {
      return getData(adapter, 0);
   }
   
   protected void onPreExecute(final RecordSetAdapter adapter, final View view) {
      updatePreloader(view, null);
   }
   
   protected void onPostExecute(final RecordSetAdapter adapter, final View view) {}
   
   protected void onFinished(final RecordSetAdapter adapter, final View view) {
      view.setVisibility(View.GONE);
   }
   
   protected void onError_NoActiveNetwork(final RecordSetAdapter adapter, final View view) {
      updatePreloader(view, R.string.network_connection_unavailable);
   }
   
   protected void onError_NetworkError(final RecordSetAdapter adapter, final View view) {
      updatePreloader(view, R.string.network_error_occured);
   }
   
   /**
    * Returns true only with an active network connection; otherwise it shows a short toast and
    * returns false, so no retry happens.
    */
   protected boolean onTryAgain(final RecordSetAdapter adapter, final View view) {
      boolean tryAgain = false;
      
      if (!Global.hasNetworkConnection(adapter.getContext())) {
         Toast.makeText(adapter.getContext(), R.string.network_connection_still_not_available, Toast.LENGTH_SHORT).show();
      } else {
         tryAgain = true;
      }
      
      return tryAgain;
   }
   
   public View getFooterPreloader(final Context context) {
      return View.inflate(context, R.layout.z__paginator, null);
   }
   
   /**
    * Makes the footer visible first, since onFinished may have hidden it. A null message shows the
    * progress view and hides the text; a string resource id hides the progress view and shows that
    * text.
    */
   private void updatePreloader(final View view, final Integer message) {
      view.setVisibility(View.VISIBLE);
      
      if (message == null) {
         view.findViewById(R.id.paginator_progress).setVisibility(View.VISIBLE);
         view.findViewById(R.id.paginator_message).setVisibility(View.GONE);
      } else {
         view.findViewById(R.id.paginator_progress).setVisibility(View.GONE);
         view.findViewById(R.id.paginator_message).setVisibility(View.VISIBLE);
         ((TextView) view.findViewById(R.id.paginator_message)).setText(message);
      }
   }
   
}
