package com.dalmeria.studio;

import rs.dalmeria.android.KeyboardHelper;

/**
 * Told by DalmeriaActivity.setSoftKeyboardStateListener() when the soft keyboard shows or hides;
 * the same onShow()/onHide() pair as KeyboardHelper.StateListener.
 */
public interface SoftKeyboardStateListener extends KeyboardHelper.StateListener {
}
