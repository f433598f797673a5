/*
 * Shows the package catalogue as a single list with a purchase button on each row. onResume
 * refetches the packages when a purchase flag is stored and an action is pending, triggers the
 * "Index" action and finishes. __Index adds display fields to the records and binds them. A row
 * click loads that package's movies from offset 0 in the background and opens the movies screen.
 * The purchase button first requires login, and after a successful purchase it stores the package
 * id, shows a toast and finishes.
 */
package com.ixralor.packages;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.view.LockingHorizontalScrollView;
import com.ixralor.AppActivity;
import com.ixralor.PleaseWait;
import com.ixralor.R;
import com.ixralor.UnauthroziedException;
import com.ixralor.User;
import com.ixralor.Util;
import com.ixralor.account.AccountActivity;
import com.ixralor.api.WebServices;
import com.ixralor.movies.MoviesActivity;
import com.ixralor.purchase.PurchasePackage;

import java.io.IOException;

import org.json.JSONException;

public class Packages_User_Activity extends AppActivity {
	   
		/**
		 * Same key value as PackagesActivity's flag; the purchase handler writes through
		 * PackagesActivity's constant, and Check_If_Package_Purchased reads this one.
		 */
		public static String FLAG_PURCHASED_PACKAGE_ID = "pachagePurchasedID";
	   //======================[ PACKAGES ]============================
	   @Override
	   public void onResume() {
			// Refetches only when a purchased id is stored and an action is pending; the list then
			// goes to "Index" and this instance finishes.
			if(Check_If_Package_Purchased(this))
			{
				// anim effect during the activity
		        overridePendingTransition( 0, 0 );
				if (getAction() != null) {
					new PleaseWait<RecordSet>(this, true) {
						@Override
						public RecordSet doInBackground() throws Exception {
							return WebServices.packages(Packages_User_Activity.this);
						}
					
						@Override
						public void onSuccess(final RecordSet packages) {
							triggerAction(Packages_User_Activity.class, "Index", packages);
							
							// close activity
							finish();
						}
					};
				}
			}
			super.onResume();
		}
	    
	    public static Boolean Check_If_Package_Purchased(Context context)
	    {
	    	// check whether any package has been purchased previously
	    	return !(SharedStorage.getString(context, FLAG_PURCHASED_PACKAGE_ID, "").equals(""));
	    }
	   
	   public void __Index(final RecordSet packages) {
	      setContentView(R.layout.packages__user_activity);
	      setTitle(R.string.Packages);
	           		
	      //======[ ADAPTATION ]========>
	      RecordSet myPackages = new RecordSet();
	      // Records with a non-empty "purchased_until" are collected into myPackages, the set the
	      // adapter uses to mark rows as purchased; every record also gets "image_" and "price_".
	      for (final Record package_ : packages) {
	    	  if(!package_.get("purchased_until").equals("")) 
	    		  myPackages.add(package_);
	         
	            if (Util.isTabletLandscape(this))
	               package_.put("image_", new ImageForPackageListTabletLandscape(getApplicationContext(), package_.get("image")));
	            else
	               package_.put("image_", new ImageForPackageList(getApplicationContext(), package_.get("image")));
	         package_.put("price_", package_.get("price") + " " + getString(R.string.currency));
	      }
	    //======[ ADAPTATION ]========<
	      
	      ListView packageList = findViewById(R.id.list_all_packages);
	      
			packageList.addHeaderView(new View(this), null, true); // trick - emulating padding header
			packageList.addFooterView(new View(this), null, true); // trick - emulating padding footer
	      PackageRecordSetAdapter.setEmpty(R.id.empty);
	      new PackageRecordSetAdapter(this, packages, myPackages, packageList);
	     
	      // Outside tablet landscape, the panel controller is reset to position 0 after 200 ms.
	      if (!Util.isTabletLandscape(this))
	         (new Handler()).postDelayed(new Runnable() { public void run() {
	            ((LockingHorizontalScrollView) findViewById(R.id.panelsController)).setPosition(0);
	         }}, 200);
	   }
	   
	   
	   /**
	    * Binds packages to the user item layout and marks rows found in the purchased set.
	    */
	   private class PackageRecordSetAdapter extends RecordSetAdapter {
	      
	      private final RecordSet mPurchasedPackages;
	           
	      public PackageRecordSetAdapter(final DalmeriaActivity context,
	                                     final RecordSet packages,
	                                     final RecordSet purchasedPackages,
	                                     final View list) {
	         super(context, packages, R.layout.packages__user_index_item, list);
	         mPurchasedPackages = purchasedPackages;
	      }
	     
	      /**
	       * The purchase listener is set again on every bind, so a reused row view always buys the
	       * record it currently shows.
	       */
	      @Override
	      public View each(final Record record, final Integer i, final View item, final View parent) {	        
	    	  
	    	  // gumb za kupovinu paketa
	    	  item.findViewById(R.id.btn_purchase).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// When the user is not logged in, this opens the account screen and registers
					// a post-login action that clicks this same button again, which restarts the
					// purchase once login completes.
					if (!User.isLoggedIn(context())) {
						triggerAction(AccountActivity.class, "Index");
				
						setLoginPostAction(new AppActivity.OnPostLoginActionListener() {
							@Override
							public void OnLoginComplete() {
				         	// postavlja ponovni poziv kad logina
							item.findViewById(R.id.btn_purchase).performClick();
						}});
					} else {
				
						
						// Once logged in, PurchasePackage runs with this record. On success the
						// package id is stored under the shared purchase key, which makes
						// Check_If_Package_Purchased true on later resumes; then a long toast
						// shows and the activity finishes.
						new PurchasePackage(Packages_User_Activity.this, record, new PurchasePackage.OnPurchaseSuccess() {
							
							@Override
							public void onSuccess() {
								// set flag potos ako je uspesna kupovina
								SharedStorage.put(Packages_User_Activity.this, PackagesActivity.FLAG_PURCHASED_PACKAGE_ID, record.get("id"));
								Toast.makeText(mContext, "Film ćete moći da pogledate nakon što plaćanje bude evidentirano.", Toast.LENGTH_LONG).show();
								finish();
							}
						}).execute();
					}
				}
			});
	    	   
	    	  return markPurchasedPackage(item, record, mPurchasedPackages);
	      }
	      
	      @Override
	      public void onClick(final Record record, final Integer i, final View item, final View parent) {
	    	  final RecordSet[] moviesAsync = new RecordSet[1];
	    	  // Fetches the first page of the package's movies into a fresh RecordSet off the main
	    	  // thread, reading record.getInt("id") inside the task.
	    	  new PleaseWait<RecordSet>(Packages_User_Activity.this) {
	    			@Override
	    			public RecordSet doInBackground() throws Exception {		
	    				// IO, JSON and authorization failures are printed and passed on to the
	    				// task's error handling, so no null reaches onSuccess.
	    				try {
							moviesAsync[0] = WebServices.packageMovies(Packages_User_Activity.this, record.getInt("id"), 0, new RecordSet());
						} catch (IOException e) {
							e.printStackTrace();
							throw e;
						} catch (JSONException e) {
							e.printStackTrace();
							throw e;
						} catch (UnauthroziedException e) {
							e.printStackTrace();
							throw e;
						}	
	    				
	    				return moviesAsync[0];
	    			}
	    		
	    			@Override
	    			public void onSuccess(final RecordSet records) {
	    				Log.d("BRADA_RECORD_OPET", record.toString());
	    				Log.d("BRADA_RECORDSET_OPET", records.toString());
							// Opens the movies screen with the package record and the freshly
							// fetched set, not the record's own "movies" field.
							triggerAction(MoviesActivity.class, "Package", record, records);
	    			}
	    		}.execute(Packages_User_Activity.this.context());
	      }
	      
	      private View markPurchasedPackage (
	                               final View wrapper,
	                               final Record packageInfo,
	                               final RecordSet purchasedPackages) {
	         final TextView price = wrapper.findViewById(R.id.txt_price);
	         
	         // Each branch sets both background and text, so a reused row view never keeps the
	         // other state.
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
