/*
 * Shows the package catalogue in two lists, all packages and purchased ones. onResume refetches
 * the packages in the background when a purchase flag is stored and an action is pending, triggers
 * this class's "Index" action with them and finishes. __Index adds display fields to each record
 * and binds both lists through the inner adapter, which marks purchased rows and opens a package's
 * movies on click. Outside tablet landscape it also sets up a two-tab navigator, and a one-shot
 * layout listener pads the tabs to centre them.
 */
package com.ixralor.packages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.view.LockingHorizontalScrollView;
import com.dalmeria.studio.view.StandardTabNavigator;
import com.ixralor.AppActivity;
import com.ixralor.PleaseWait;
import com.ixralor.R;
import com.ixralor.Util;
import com.ixralor.api.WebServices;
import com.ixralor.movies.MoviesActivity;
import com.ixralor.movies.MoviesAdapter;

public class PackagesActivity extends AppActivity {
   
	/**
	 * Shared-storage key that holds a purchased package id; Packages_User_Activity writes to it
	 * through this constant after a successful purchase.
	 */
	public static String FLAG_PURCHASED_PACKAGE_ID = "pachagePurchasedID";
   //======================[ PACKAGES ]============================
   @Override
   public void onResume() {
		// Refetch only when a purchased id is stored and an action is pending; otherwise resume
		// proceeds unchanged.
		if(Check_If_Package_Purchased(this))
		{
			// anim effect during the activity
	        overridePendingTransition( 0, 0 );
			if (getAction() != null) {
				// PleaseWait runs the fetch in the background; on success the list goes to "Index"
				// and this instance finishes.
				new PleaseWait<RecordSet>(this, true) {
					@Override
					public RecordSet doInBackground() throws Exception {
						return WebServices.packages(PackagesActivity.this);
					}
				
					@Override
					public void onSuccess(final RecordSet packages) {
						triggerAction(PackagesActivity.class, "Index", packages);
						
						// close activity
						finish();
					}
				};
			}
		}
		super.onResume();
	}
    
    /**
     * An absent key reads as the empty default, so this stays false until some package id has been
     * stored.
     */
    public static Boolean Check_If_Package_Purchased(Context context)
    {
    	// check whether any package has been purchased previously
    	return !(SharedStorage.getString(context, FLAG_PURCHASED_PACKAGE_ID, "").equals(""));
    }
   
   /**
    * Order matters: the layout must be set before the lists are found, and every record must get
    * "price_" before the adapters bind, since markPurchasedPackage displays it.
    */
   public void __Index(final RecordSet packages) {
      setContentView(R.layout.packages__index);
      setTitle(R.string.Packages);
      
      if (!Util.isTabletLandscape(this)) {
         new StandardTabNavigator(this, null, R.id.panelsController, R.id.tabs) {
            // Colours are resolved lazily on first styling; 0 marks a colour as unresolved, so a
            // missing theme attribute is looked up again on every call.
            private int inactiveColor = 0;
            private int activeColor   = 0;
            
            public void onActive(final View item, final Integer position) {
               setStyle(true, (TextView) item, position);
            }
            
            public void onInactive(final View item, final Integer position) {
               setStyle(false, (TextView) item, position);
            }
            
            private void setStyle(final Boolean active, final TextView tab, final Integer position) {
               TypedValue storedValueInTheme = new TypedValue();
               Resources.Theme themes = PackagesActivity.this.getTheme();
               
               if ((inactiveColor == 0)
                && (themes.resolveAttribute(R.attr.textColorTab_inactive, storedValueInTheme, true)))
                  inactiveColor = storedValueInTheme.data;
               if ((activeColor == 0) && (
                   themes.resolveAttribute(R.attr.textColorTab_active, storedValueInTheme, true)))
                  activeColor = storedValueInTheme.data;
               
               // TAB LABEL
               if (active) {
                  tab.setTextColor(activeColor);
               } else {
                  // Inactive tabs show the active colour while pressed and the inactive colour
                  // otherwise; the empty state set matches any state, so it has to come last.
                  int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} };
                  int[] colors = new int[] { activeColor, inactiveColor };
                  ColorStateList colorStateList = new ColorStateList(states, colors);
                  tab.setTextColor(colorStateList);
               }
               
               // TAB BG
               setBackgroundResourceWithPadding(tab, active ? R.drawable.tabs_bg_active :
                                                                      R.drawable.tabs_bg);
               
               // TAB ICON
               switch (position) {
                  // Only positions 0 and 1 get icons; tabs at other positions keep theirs.
                  case 0: tab.setCompoundDrawablesWithIntrinsicBounds(active ? R.drawable.tabs_ic_tag_active :
                                                                               R.drawable.tabs_ic_tag, 0, 0, 0);
                          break;
                  case 1: tab.setCompoundDrawablesWithIntrinsicBounds(active ? R.drawable.tabs_ic_mytag_active :
                                                                               R.drawable.tabs_ic_mytag, 0, 0, 0);
                                                                               break;
               }
            }
         };
      }
             
      //======[ ADAPTATION ]========>
      RecordSet myPackages = new RecordSet();
      // Purchased packages, those with a non-empty "purchased_until", are added to myPackages as
      // the same Record instances, so the adapters' contains check matches them.
      for (final Record package_ : packages) {
    	  if(!package_.get("purchased_until").equals("")) 
    		  myPackages.add(package_);
    	  
            if (Util.isTabletLandscape(this))
               package_.put("image_", new ImageForPackageListTabletLandscape(getApplicationContext(), package_.get("image")));
            else
               package_.put("image_", new ImageForPackageList(getApplicationContext(), package_.get("image")));
         // A price of "450" becomes "450", a space and the currency string.
         package_.put("price_", package_.get("price") + " " + getString(R.string.currency));
      }
      //======[ ADAPTATION ]========<
      
      ListView packageList = findViewById(R.id.list_all_packages);
      ListView myPackagesList = findViewById(R.id.list_my_packages);
      
		packageList.addHeaderView(new View(this), null, true); // trick - emulating padding header
		packageList.addFooterView(new View(this), null, true); // trick - emulating padding footer

		myPackagesList.addHeaderView(new View(this), null, true); // trick - emulating padding header
		myPackagesList.addFooterView(new View(this), null, true); // trick - emulating padding footer
      
      PackageRecordSetAdapter.setEmpty(R.id.empty);
      // Both adapters mark rows against myPackages, so in the first list only purchased rows get
      // the check and in the second every row does.
      new PackageRecordSetAdapter(this, packages  , myPackages, packageList);
      new PackageRecordSetAdapter(this, myPackages, myPackages, myPackagesList);
      
    	 //for centering tabs
    	   final ViewGroup tabs = findViewById(R.id.tabs);
    	   if (tabs != null) {
    		
    		   //Ensure code snippet executed after the view have been layout.
    		   tabs.getViewTreeObserver().addOnGlobalLayoutListener(

	    			   new ViewTreeObserver.OnGlobalLayoutListener() {
    			   // Runs once: the listener removes itself on the first layout pass, and it
    			   // checks isAlive first because removing from a dead observer throws
    			   // IllegalStateException.
    			   public void onGlobalLayout() {
	    	        
    				   if (tabs.getViewTreeObserver().isAlive()) {
    					   tabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    				   }
	                     
	                     // Each tab's share is half the container width minus the widths of the
	                     // odd-indexed children; a 720 px container with one 2 px odd child gives
	                     // 358.
	                     int tab_width = tabs.getMeasuredWidth() / 2;
	                     for (int i = 1; i < tabs.getChildCount(); i += 2) {
	                         tab_width    -= tabs.getChildAt(i).getMeasuredWidth();
	                     }
	                  
	                     for (int i = 0; i < tabs.getChildCount(); i += 2) {
	                         View tab = tabs.getChildAt(i);
	                         // The gap up to that share is split over left and right padding, so a
	                         // 200 px tab gets 158 px, 79 per side; integer halving drops a pixel
	                         // on odd gaps, and a tab wider than its share has its padding
	                         // reduced.
	                         int tab_padding        = tab_width - tab.getMeasuredWidth();
	                         
	                         tab.setPadding(tab.getPaddingLeft() + tab_padding / 2,
	                        		 		tab.getPaddingTop(),
	                        		 		tab.getPaddingRight() + tab_padding / 2,
	                        		 		tab.getPaddingBottom()
	                         		  );
	                     }
    			   }
    		   });
    	   }
      
      // Only where the tab navigator exists, the panel controller is reset to position 0 after 200
      // ms.
      if (!Util.isTabletLandscape(this))
         (new Handler()).postDelayed(new Runnable() { public void run() {
            ((LockingHorizontalScrollView) findViewById(R.id.panelsController)).setPosition(0);
         }}, 200);
   }
   
   
   /**
    * Binds packages to the item layout and marks the rows found in the given purchased set rather
    * than in its own data.
    */
   private class PackageRecordSetAdapter extends RecordSetAdapter {
      
      private final RecordSet mPurchasedPackages;
      
      public PackageRecordSetAdapter(final DalmeriaActivity context,
                                     final RecordSet packages,
                                     final RecordSet purchasedPackages,
                                     final View list) {
         super(context, packages, R.layout.packages__index_item, list);
         mPurchasedPackages = purchasedPackages;
      }
      
      @Override
      public View each(final Record record, final Integer i, final View view, final View parent) {
         return markPurchasedPackage(view, record, mPurchasedPackages);
      }
      
      @Override
      public void onClick(final Record record, final Integer i, final View view, final View parent) {
         // The record's "movies" set is replaced by MoviesAdapter.check's result before the
         // package and that set are passed to the movies screen's "Package" action.
         record.put("movies", MoviesAdapter.check(record.getRecordSet("movies")));
         triggerAction(MoviesActivity.class, "Package", record, record.getRecordSet("movies"));
         
      }
      
      private View markPurchasedPackage (
                               final View wrapper,
                               final Record packageInfo,
                               final RecordSet purchasedPackages) {
         final TextView price = wrapper.findViewById(R.id.txt_price);
         
         // Purchased rows show a check with no text and other rows show the "price_" text on the
         // price colour; each branch sets both background and text, so a reused row keeps no stale
         // state.
         if (purchasedPackages.contains(packageInfo)) {
            price.setBackgroundResource(R.drawable.ic_check);
            price.setText("");
         } else {
            price.setBackgroundResource(R.color.bg_package_price);
            price.setText(packageInfo.get("price_"));
         }
         
         return wrapper;
      }
      
   }
}
