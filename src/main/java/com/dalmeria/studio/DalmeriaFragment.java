/*
 * Lets a fragment receive typed values through setData() and delivers them, after creation or
 * recreation, to a public getData method whose parameter types match the recorded classes.
 * setData() stores the values and their classes in the arguments bundle. onCreate() reads them
 * back, rewraps map and list values, and invokes getData by reflection. onSaveInstanceState()
 * copies that bundle forward. Between onAttach and onDetach the fragment is registered with its
 * host activity, and onFirstResume runs once per creation unless useFirstResume asks for more.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Fragment that registers itself with its DalmeriaActivity while attached and hands setData()
 * values to a public getData method found by reflection in onCreate.
 */
public class DalmeriaFragment<ACTIVITY extends DalmeriaActivity> extends Fragment {

  private static final String ARGUMENTS_TYPES = "__argument_types";
  private static final String ARGUMENTS_BUNDLE = "__arguments";
  private static final String GET_DATA_METHOD = "getData";
  /**
   * True until a first resume has been handled; onDestroy resets it so a recreated instance runs
   * onFirstResume again.
   */
  private boolean mFirst = true;
  private Bundle mSavedInstanceState;
  View mView;
  private boolean mDestroyed = false;

  @Override
  public void onStart()
  {
    super.onStart();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // Once mFirst is false, useFirstResume() decides whether this resume counts as a first one.
    // The default returns mFirst, which is false here, so onFirstResume runs only once.
    mFirst = !mFirst ? useFirstResume() : mFirst;
    if ( mFirst )
    {
      mFirst = false;
      // getView() also falls back to mView; only when both are null is the back stack popped.
      if ( getView() == null )
        finish();
      onFirstResume();
    }
  }
  
  /**
   * Override to return true to have onFirstResume run on every resume.
   */
  protected boolean useFirstResume()
  {
    return mFirst;
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    mDestroyed = true;
    mFirst = true;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Keeps the view the superclass returns so that getView() can still hand it out when
    // Fragment.getView() is null.
    return mView = super.onCreateView(inflater, container, savedInstanceState);
  }
  
  @Override
  public View getView()
  {
    View view = super.getView();
    return view == null ?mView : view;
  }
  
  protected void onFirstResume()
  { }
  
  @SuppressWarnings("unchecked")
  public ACTIVITY getAppActivity()
  {
    // ACTIVITY erases to DalmeriaActivity, so a host that is not a DalmeriaActivity fails with
    // ClassCastException here.
    return (ACTIVITY)getActivity();
  }
  
  @SuppressWarnings({"rawtypes", "unchecked"})
  public final DalmeriaFragment<ACTIVITY> setData(Object ...data)
  {
    ArrayList<Object> arguments = new ArrayList<Object>();
    ArrayList<Class<?>> argTypes = new ArrayList<Class<?>>();
    
    for ( int i = 0; i < data.length; i++ )
    {
      Object arg = data[i];
      Class<?> type;
      // Each value is recorded under a fixed class, not its exact runtime class, so a Record
      // subclass is listed as Record.class. getData must declare boxed types: setData("id", 7)
      // records [String, Integer] and matches getData(String, Integer), never getData(String,
      // int).
      if ( arg instanceof String )
        type = String.class;
      else if ( arg instanceof Integer )
        type = Integer.class;
      else if ( arg instanceof Double )
        type = Double.class;
      else if ( arg instanceof Float )
        type = Float.class;
      else if ( arg instanceof Long )
        type = Long.class;
      else if ( arg instanceof Boolean )
        type = Boolean.class;
      else if ( arg instanceof Record )
        type = Record.class;
      else if ( arg instanceof RecordSet )
        type = RecordSet.class;
      else if ( arg instanceof ImageRecord )
        type = ImageRecord.class;
      else
      {
        // An unsupported type is logged, and the method returns without setting any arguments. A
        // null value also lands here.
        try {
          throw new IOException("Arugment type not supported: " + (arg == null ? null : arg.getClass().getName()));
        } catch (IOException e) {
          e.printStackTrace();
          return this;
        }
      }
      arguments.add(arg);
      argTypes.add(type);
    }
    
    Bundle bundle = new Bundle();
    bundle.putSerializable(ARGUMENTS_TYPES, argTypes);
    bundle.putSerializable(ARGUMENTS_BUNDLE, arguments.toArray());
    super.setArguments(bundle);
    return this;
  }
  
  @Override  
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Paired with removeFragment in onDetach, so the host lists this fragment only while it is
    // attached.
    getAppActivity().addFragment(this);
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
    getAppActivity().removeFragment(this);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Arguments take priority, and the saved state is read only when there are none. This is why
    // onSaveInstanceState copies the data bundle into the outgoing state.
    mSavedInstanceState = getArguments() != null ? getArguments() : savedInstanceState;
    if ( mSavedInstanceState != null && mSavedInstanceState.getSerializable(ARGUMENTS_TYPES) != null )
    {
      try {
        ArrayList<Class<?>> types = (ArrayList<Class<?>>)mSavedInstanceState.getSerializable(ARGUMENTS_TYPES);
        Object[] values = (Object[])mSavedInstanceState.getSerializable(ARGUMENTS_BUNDLE);
        // A Record or RecordSet comes back from a parcel as a plain HashMap or ArrayList, so it is
        // rewrapped, as DalmeriaActivity does with its action arguments.
        for ( int i = 0; i < values.length; i++ )
        {
          if ( types.get(i) == Record.class && !(values[i] instanceof Record) )
            values[i] = new Record((Map<String, ?>) values[i]);
          else if ( types.get(i) == RecordSet.class && !(values[i] instanceof RecordSet) )
            values[i] = new RecordSet((Collection<?>) values[i]);
        }
        // getMethod finds only public methods, including inherited ones, with exactly these
        // parameter classes. With no values the list is empty and the no-arg getData below is
        // called.
        Method getData = getClass().getMethod(GET_DATA_METHOD, types.toArray(new Class[0]));
        getData.invoke(this, values);
      } catch ( Exception e ) {
        // This path only produces diagnostics. It scans the public methods by name to tell a
        // missing getData from one whose parameters don't match, then prints the exception and
        // lets onCreate finish.
        boolean found = false;
        Method[] methods = getClass().getMethods();
        for ( Method method : methods )
        {
          found = method.getName().equals(GET_DATA_METHOD);
          if ( found )
            break;
        }
        try {
          if ( !found )
            Log.e("DalmeriaActivity", "Method " + getClass().getName() + "::" + GET_DATA_METHOD + " does not exist!");
          else
          {
            Log.e("DalmeriaActivity", "Method  " + getClass().getName() + "::" + GET_DATA_METHOD + " does exist, but cannot be invoked.");
            Log.e("DalmeriaActivity", "Supplied arguments: " + ((Object[])mSavedInstanceState.getSerializable(ARGUMENTS_BUNDLE)).toString() + ", make sure they are correct. NOTE: Integer != int");
          }
        } catch(Exception ex) {
          ex.printStackTrace();
        }
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    if ( outState != null && mSavedInstanceState != null )
      outState.putAll(mSavedInstanceState);
    super.onSaveInstanceState(outState);
  }

  /**
   * Default target for setData() called with no values; subclasses add their own public getData
   * overloads.
   */
  public void getData() 
  {
    
  }
  
  public void triggerAction(Class<? extends DalmeriaActivity> activity, String actionName, Object... arguments)
  {
    getAppActivity().startActivity(getAppActivity().actionIntent(activity, actionName, arguments));
  }
  
  public View.OnClickListener triggerActionOnClick(final Class<? extends DalmeriaActivity> activity, final String actionName, final Object... arguments)
  {
    // The arguments are captured when the listener is created, so every click reuses the same
    // values.
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getAppActivity().triggerAction(activity, actionName, arguments);
      }
    };
  }
  
  protected void finish()
  {
    if ( getFragmentManager() != null ) 
        getFragmentManager().popBackStackImmediate();
  }
  
  protected View findViewById(int id)
  {
    // Throws NullPointerException if neither the fragment's view nor mView exists.
    return getView().findViewById(id);
  }
  
  public boolean isDestoyed()
  {
    return mDestroyed;
  }
  
  protected void debug(Object object)
  {
    getAppActivity().debug(object);
  }  
  
}
