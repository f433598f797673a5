package com.ixralor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Use the static methods in this class to start a new intent and trigger an action in an DalmeriaActiviy.
 * 
 */
public class OldTrigger {

	/**
	 * Action methods are looked up and invoked by this prefix plus the action name, so "Index"
	 * resolves to a method named __Index.
	 */
	private static final String ACTION_PREFIX = "__";

	/**
	 * Returns false without starting anything when url is null or empty. Any exception from
	 * startActivity, such as no app handling the intent, is printed and also gives false.
	 */
	public static boolean triggerIntent(FragmentActivity context, String action, String url) {
		if (url != null && !url.equals("")) {
			try {
				context.startActivity(new Intent(action, Uri.parse(url)));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;

	}

	public static boolean triggerIntent(FragmentActivity context, String url) {
		return triggerIntent(context, Intent.ACTION_VIEW, url);
	}

	/**
	 * Triggers an action in an activity.
	 * 
	 * @param context
	 *            The current activity.
	 * @param activity
	 *            The class of the activity in which the action will be triggered.
	 * @param action
	 *            The name of the method that will be called in the activity. This name should not have the __ prefix, the prefix will be automatically added.
	 * @param arguments
	 *            The optional arguments that will be passed to the action. Will work only for Dalmeria types *
	 */
	public static void triggerAction(FragmentActivity context, Class<? extends DalmeriaActivity> activity, String action, Object... arguments) {
		triggerAction(context, activity, null, action, arguments);
	}

	/**
	 * Triggers an action in an activity.
	 * 
	 * @param context
	 *            The current activity.
	 * @param activity
	 *            The class of the activity in which the action will be triggered.
	 * @param callback
	 *            The listener which will be called to put more data in the intent to be created.
	 * @param action
	 *            The name of the method that will be called in the activity. This name should not have the __ prefix, the prefix will be automatically added.
	 * @param arguments
	 *            The optional arguments that will be passed to the action. Will work only for Dalmeria types *
	 */
	public static void triggerAction(FragmentActivity context, Class<? extends DalmeriaActivity> activity, DalmeriaActivity.OnIntentCreatedListener callback,
			String action, Object... arguments) {
		// activity must not be null: its toString() is called here, before the intent is built.
		Log.v("OldTrigger", "Started " + activity.toString() + " $ " + action);
		Intent actionIntent = actionIntent(context, activity, action, arguments);
		// The listener may replace the intent entirely; whatever it returns is what gets started.
		actionIntent = callback == null ? actionIntent : callback.putInIntent(actionIntent);
		context.startActivity(actionIntent);
	}

	/**
	 * Triggers an action in an activity.
	 * 
	 * @param context
	 *            The current activity.
	 * @param activity
	 *            The class of the activity in which the action will be triggered.
	 * @param action
	 *            The name of the method that will be called in the activity. This name should not have the __ prefix, the prefix will be automatically added.
	 * @param requestCode
	 *            The request code passed back upon action completion.
	 * @param arguments
	 *            The optional arguments that will be passed to the action. Will work only for Dalmeria types *
	 */
	public static void triggerActionForResult(FragmentActivity context, Class<? extends DalmeriaActivity> activity, String action, int requestCode,
			Object... arguments) {
		Log.v("OldTrigger", "Started " + activity.toString() + " $ " + action);
		context.startActivityForResult(actionIntent(context, activity, action, arguments), requestCode);
	}

	public static View.OnClickListener triggerActionOnClick(final FragmentActivity context, final Class<? extends DalmeriaActivity> activity, final String action,
			final Object... arguments) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerAction(context, activity, action, arguments);
			}
		};
	}

	public static Intent actionIntent(FragmentActivity context, Class<? extends DalmeriaActivity> activity, String action, Object... arguments) {
		// When the target is the calling activity's own class, the intent is addressed to
		// Dispatcher instead. The _activity extra still names the real target.
		Class<?> target = activity.equals(context.getClass()) ? Dispatcher.class : activity;
		return actionLaunch(new Intent(context, target), activity, action, arguments);
	}

	public static Intent actionIntent(Context context, Class<? extends DalmeriaActivity> activity, String action, Object... arguments) {
		return actionLaunch(new Intent(context, activity), activity, action, arguments);

	}

	/**
	 * Builds extras "_argument-0" to "_argument-(n-1)" from the arguments, in order. On any
	 * failure the error is logged and the intent is still returned, without the _action,
	 * _arguments and _activity extras.
	 */
	private static Intent actionLaunch(Intent intent, Class<?> activity, String action, Object... arguments) {
		int argn = 0;
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		try {

			// The first matching branch wins, so a subtype of an earlier type is stored and looked
			// up as that earlier type.
			for (Object arg : arguments) {
				if (arg instanceof String) {
					intent.putExtra("_argument-" + argn, (String) arg);
					types.add(String.class);

				} else if (arg instanceof Integer) {
					// Boxed types are recorded, so the action must declare Integer, not int.
					// Otherwise the method lookup below fails.
					intent.putExtra("_argument-" + argn, (Integer) arg);
					types.add(Integer.class);

				} else if (arg instanceof Double) {
					intent.putExtra("_argument-" + argn, (Double) arg);
					types.add(Double.class);

				} else if (arg instanceof Float) {
					intent.putExtra("_argument-" + argn, (Float) arg);
					types.add(Float.class);

				} else if (arg instanceof Long) {
					intent.putExtra("_argument-" + argn, (Long) arg);
					types.add(Long.class);

				} else if (arg instanceof Boolean) {
					intent.putExtra("_argument-" + argn, (Boolean) arg);
					types.add(Boolean.class);

				} else if (arg instanceof Record) {
					intent.putExtra("_argument-" + argn, (Record) arg);
					types.add(Record.class);

				} else if (arg instanceof RecordSet) {
					intent.putExtra("_argument-" + argn, (RecordSet) arg);
					types.add(RecordSet.class);

				} else if (arg instanceof ImageRecord) {
					intent.putExtra("_argument-" + argn, (ImageRecord) arg);
					types.add(ImageRecord.class);

				} else {
					String type;
					try {
						// A null argument matches no branch, and getClass() on it throws. That is
						// caught here, so the message reads "<unknown>".
						type = arg.getClass().getName();
					} catch (Exception e) {
						e.printStackTrace();
						type = "<unknown>";
					}
					throw new IOException("Arugment type not supported: " + type);
				}
				argn++;
			}
			// The result is discarded; this call only checks that the method exists.
			// getDeclaredMethod sees only methods declared on this exact class, not inherited
			// ones, and the parameter types must match exactly.
			activity.getDeclaredMethod(ACTION_PREFIX + action, types.toArray(new Class[0]));

			intent.putExtra("_action", action);
			// The receiver needs the argument count to know how many "_argument-" extras to read
			// back.
			intent.putExtra("_arguments", argn);
			intent.putExtra("_activity", activity.getCanonicalName());
			return intent;

		} catch (IOException e) {
			debugIntentError(activity, action, types, e);
		} catch (SecurityException e) {
			debugIntentError(activity, action, types, e);
		} catch (NoSuchMethodException e) {
			debugIntentError(activity, action, types, e);
		}

		return intent;
	}

	private static void debugIntentError(Class<?> activity, String action, ArrayList<Class<?>> types, Exception e) {
		Log.e("DalmeriaActivity", "Error starting the action " + activity.getName() + "::" + ACTION_PREFIX + action);
		boolean hasMethod = false;
		// getMethods lists only public methods, inherited ones included. A non-public __action is
		// therefore reported as missing.
		for (Method m : activity.getMethods()) {
			// hasMethod is overwritten on each pass, so the break is what keeps a match true.
			hasMethod = m.getName().equals(ACTION_PREFIX + action);
			if (hasMethod) {
				break;
			}
		}
		if (!hasMethod) {
			Log.e("DalmeriaActivity", "Method " + activity.getName() + "::" + ACTION_PREFIX + action + " does not exist!");
		} else {
			Log.e("DalmeriaActivity", "Method  " + activity.getName() + "::" + ACTION_PREFIX + action
					+ " does exist, but make sure it is public and included in manifest.");
			Log.e("DalmeriaActivity", "Supplied arguments: " + types.toString() + ", make sure they are correct. NOTE: Integer != int");
		}
		e.printStackTrace();
	}

	public static interface OnIntentCreatedListener {
		public Intent putInIntent(Intent intent);
	}
}
