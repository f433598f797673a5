/*
 * Runs a background job through a RemoteAsyncTask and drives the UI around it. When
 * useFullLayout() is true it shows a preloader and error layout inside a target view; otherwise it
 * shows a cancelable progress dialog and quick messages. Subclasses supply the resource ids
 * through defineLayout(), the work through doInBackground() and the result handling through
 * onSuccess(). The task callbacks map no-network, timeout and other failures to matching message
 * and icon pairs. mTask holds the running task and is cleared on every outcome, and in full-layout
 * mode tapping the error view starts a fresh task.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class MasterLoader<RESULT> {

  /**
   * Set by getTask and cleared by every outcome callback and by cancel().
   */
  RemoteAsyncTask<RESULT> mTask = null;
  private View mLayout = null;
  private final int mTimeout;
  /**
   * Cached on first lookup in getPreloaderWrapper, while the error views are looked up again on
   * each call.
   */
  View mPreloaderWrapper;
  private final LayoutDefinition mLayoutDefinition;
  
  /**
   * Bundles the target container with the resource ids of the inflated layout, its preloader and
   * error views, and the message and icon for each failure kind.
   */
  public class LayoutDefinition {
    
    private final ViewGroup mTargetLayout;
    private final int mLoadingMessage;
    private final int mLayout;
    private final int mPreloaderWrapper;
    private final int mErrorWrapper;
    private final int mErrorImageView;
    private final int mErrorTextView;
    private final int mNoNetworkIcon;
    private final int mNoNetworkMessage;
    private final int mNetworkErrorIcon;
    private final int mNetworkErrorMessage;
    private final int mNetworkTimeoutIcon;
    private final int mNetworkTimeoutMessage;
    
    public LayoutDefinition(ViewGroup targetLayout, int loadingMessage, int layout, 
        int preloaderWrapper, int errorWrapper, int errorImageView, 
        int errorTextView, int noNetworkIcon, int noNetworkMessage, int networkErrorIcon, 
        int networkErrorMessage, int networkTimeoutIcon, int networkTimeoutMessage) 
    {
      mTargetLayout = targetLayout;
      mLoadingMessage = loadingMessage;
      mLayout = layout;
      mPreloaderWrapper = preloaderWrapper;
      mErrorWrapper = errorWrapper;
      mErrorImageView = errorImageView;
      mErrorTextView = errorTextView;
      mNoNetworkIcon = noNetworkIcon;
      mNoNetworkMessage = noNetworkMessage;
      mNetworkErrorIcon = networkErrorIcon;
      mNetworkErrorMessage = networkErrorMessage;
      mNetworkTimeoutIcon = networkTimeoutIcon;
      mNetworkTimeoutMessage = networkTimeoutMessage;
    }
  }
  
  public MasterLoader(DalmeriaActivity context, int timeout, boolean execute)
  {
    // defineLayout() and useFullLayout() are called during construction, so subclass overrides run
    // before the subclass's own field initialisers and must not depend on those fields.
    mTimeout = timeout;
    mLayoutDefinition = defineLayout();
    // The preloader is built before the task starts so that the views exist when the task
    // callbacks touch them.
    if ( useFullLayout() )
      buildPreloader(context);
    if ( execute )
      execute(context);
  }
  
  public MasterLoader(DalmeriaActivity context, int timeout)
  {
    this(context, timeout, true);
  }
  
  protected abstract boolean useFullLayout();
  
  public void execute(DalmeriaActivity context)
  {
    // Each call builds a new task through getTask, which replaces mTask.
    getTask(context).execute(context, mTimeout);
  }
  
  protected void showNetworkError(Context context, Exception exception)
  {
    if ( !useFullLayout() )
      showQuickErrorMessage(context, getNetworkErrorMessage());
    else
    {
      // The full-layout branches read from mLayout, which exists only if buildPreloader ran, that
      // is if useFullLayout() returned true at construction.
      getPreloaderWrapper().setVisibility(View.GONE);
      getErrorTextView().setText(getNetworkErrorMessage());
      getErrorImageView().setImageResource(getNetworkErrorIcon());
      getErrorWrapper().setVisibility(View.VISIBLE);
    }
  }
  
  protected abstract void showQuickErrorMessage(Context context, int messageId);
  
  protected void showNoNetwork(Context context)
  {
    if ( !useFullLayout() )
      showQuickErrorMessage(context, getNoNetworkMessage());
    else
    {
      getErrorTextView().setText(getNoNetworkMessage());
      getErrorImageView().setImageResource(getNoNetworkIcon());
      getErrorWrapper().setVisibility(View.VISIBLE);
      getPreloaderWrapper().setVisibility(View.GONE);
    }
  }
  
  protected void showNetworkTimeout(Context context)
  {
    if ( !useFullLayout() )
      showQuickErrorMessage(context, getNetworkTimeoutMessage());
    else
    {
      getErrorTextView().setText(getNetworkTimeoutMessage());
      getErrorImageView().setImageResource(getNetworkTimeoutIcon());
      getErrorWrapper().setVisibility(View.VISIBLE);
      getPreloaderWrapper().setVisibility(View.GONE);
    }
  }
  
  protected void showPreloader(Context context)
  {
    if ( !useFullLayout() )
        showQuickErrorMessage(context, getNetworkTimeoutMessage());
      else
      {
        getErrorWrapper().setVisibility(View.GONE);
        getPreloaderWrapper().setVisibility(View.VISIBLE);
        onPreloaderShown(getPreloaderWrapper());
      }
  }
  
  public abstract RESULT doInBackground() throws Exception;
  
  /**
   * Return true when the subclass shows its own progress UI; false lets the task show the dialog
   * or the preloader.
   */
  public abstract boolean onPreExecute();
  
  public abstract void onSuccess(RESULT result);
  
  protected void hide(DalmeriaActivity context)
  {
    // In dialog mode nothing is hidden here.
    if ( useFullLayout() )
    {
      context.animateOut(getErrorWrapper(), android.R.anim.fade_out);
      context.animateOut(getPreloaderWrapper(), android.R.anim.fade_out);
      onPreloaderHidden(getPreloaderWrapper());
    }
  }
  
  protected boolean requiresNetworkConnection()
  { 
    return true;
  }
  
  private RemoteAsyncTask<RESULT> getTask(final DalmeriaActivity context)
  {
    return mTask = new RemoteAsyncTask<RESULT>() {

      @Override
      protected void onPreExecute() {
        // Inside the anonymous task, getTask() resolves to RemoteAsyncTask's own no-arg method,
        // not the outer factory, and that is what the dialog is bound to.
        if ( !MasterLoader.this.onPreExecute() )
        {
          if ( !useFullLayout() )
          {
            setProgressDialog(context.showCancelableDialog(getTask(), context.getString(getLoadingMessage())));
          }
          else
            showPreloader(context);
        }
      }

      @Override
      protected RESULT doInBackground() throws Exception {
        return MasterLoader.this.doInBackground();
      }

      @Override
      protected void onSuccess(RESULT result) {
        // The preloader is hidden and mTask cleared before onSuccess, so onSuccess may start
        // another load.
        MasterLoader.this.hide(context);
        MasterLoader.this.mTask = null;
        MasterLoader.this.onSuccess(result);
      }

      @Override
      protected void onCancelled() {
        MasterLoader.this.mTask = null;
        // Without a layout definition there is nothing to fall back to, so cancelling closes the
        // activity.
        if ( mLayoutDefinition == null )
          context.finish();
      }

      @Override
      protected void onError_NoNetwork() {
        showNoNetwork(context);
        MasterLoader.this.mTask = null;
      }

      @Override
      protected void onError_NetworkTimeout() {
        showNetworkTimeout(context);
        MasterLoader.this.mTask = null;
      }

      @Override
      protected void onError_Other(Exception e) {
        showNetworkError(context, e);
        MasterLoader.this.mTask = null;
      }

      @Override
      protected boolean requiresNetworkConnection() { 
        return MasterLoader.this.requiresNetworkConnection();
        }
    };
  }
  
  protected abstract LayoutDefinition defineLayout();
  
  private View buildPreloader(final DalmeriaActivity context)
  {
    ViewGroup wrapper = getTargetLayout();
    // hasPreloader returns its argument by default, and mLayout is still null here, so the layout
    // is inflated into the target. A subclass may override hasPreloader to return an existing view
    // instead.
    if ( (mLayout = hasPreloader(mLayout)) == null )
    {
      mLayout =  context.inflate(getLayout(), wrapper);
      hasPreloader(mLayout);
    }
    
    getErrorWrapper().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Retry handler: when a connection is required but absent, only a toast appears; otherwise
        // a new task runs with the same timeout.
        if ( requiresNetworkConnection() && !Global.hasNetworkConnection(context) )
          context.showToast(getNoNetworkMessage(), false);
        else
          getTask(context).execute(context, mTimeout);
      }
    });
    
    getPreloaderWrapper().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View wrapper) { /* ignore this */}
    });
    
    showPreloader(context);
    
    return mLayout;
  }
  
  public View hasPreloader(View preloader)
  {
    return preloader;
  }
  
  public View getPreoaderLayout()
  {
    return mLayout;
  }
  
  public void cancel()
  {
    // Only a task that started and isn't already cancelled is cancelled, but mTask is cleared in
    // every case.
    if ( mTask != null && mTask.getTask() != null )
    {
      if ( !mTask.getTask().isCancelled() )
          mTask.cancel(false);
    }
    mTask = null;
  }
  
  public void onPreloaderHidden(View preloaderWrapper)
  { /* default implementation; do nothing */ }
  
  public void onPreloaderShown(View preloaderWrapper)
  { /* default implementation; do nothing */ }
  
  public ViewGroup getTargetLayout()
  {
    return mLayoutDefinition.mTargetLayout;
  }
  
  public int getLoadingMessage()
  {
    return mLayoutDefinition.mLoadingMessage;
  }
  
  public int getLayout()
  {
    return mLayoutDefinition.mLayout;
  }
  
  public View getPreloaderWrapper()
  {
    if ( mPreloaderWrapper == null )
        mPreloaderWrapper = mLayout.findViewById(mLayoutDefinition.mPreloaderWrapper);
    return mPreloaderWrapper;
  }
  
  public View getErrorWrapper()
  {
    return mLayout.findViewById(mLayoutDefinition.mErrorWrapper);
  }
  
  public ImageView getErrorImageView()
  {
    return mLayout.findViewById(mLayoutDefinition.mErrorImageView);
  }
  
  public TextView getErrorTextView()
  {
    return mLayout.findViewById(mLayoutDefinition.mErrorTextView);
  }
  
  public int getNoNetworkIcon()
  {
    return mLayoutDefinition.mNoNetworkIcon;
  }
  
  public int getNoNetworkMessage()
  {
    return mLayoutDefinition.mNoNetworkMessage;
  }
  
  public int getNetworkErrorIcon()
  {
    return mLayoutDefinition.mNetworkErrorIcon;
  }
  
  public int getNetworkErrorMessage()
  {
    return mLayoutDefinition.mNetworkErrorMessage;
  }
  
  public int getNetworkTimeoutIcon()
  {
    return mLayoutDefinition.mNetworkTimeoutIcon;
  }
  
  public int getNetworkTimeoutMessage()
  {
    return mLayoutDefinition.mNetworkTimeoutMessage;
  }
}
