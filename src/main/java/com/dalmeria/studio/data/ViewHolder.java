/*
 * Caches the child views of one list item under string keys, so repeated lookups skip searching
 * the view tree. getViewHolder keeps the holder in the item view's tag, so a recycled view brings
 * its holder back. get then fills the cache on demand by id or tag, while addCustomViews fills it
 * up front.
 */
package com.dalmeria.studio.data;

import android.view.View;

import java.util.HashMap;

public class ViewHolder {

    /**
     * Keys are stored by toString, so Integer 5 and String "5" name the same entry; addCustomViews
     * relies on this, so get(viewId) finds its views.
     */
    HashMap<String, View> mListOfSubItems;
    View mItem;
    int mItemLayout = 0;

    public ViewHolder(View item){
        mItem = item;
        mListOfSubItems = new HashMap<String, View>();
    }

    public ViewHolder(View item, int itemLayout){
        mItem = item;
        mItemLayout = itemLayout;
        mListOfSubItems = new HashMap<String, View>();
    }

    public void put(Object key, View subItem){
        mListOfSubItems.put(key.toString(),subItem);
    }

    /**
     * On a cache miss, an Integer key is looked up as a view id and a String key as a view tag.
     * The result is stored before returning, so a later call with an equal key gets the found view
     * from the map.
     */
    public View get(Object key){
        View v = mListOfSubItems.get(key.toString());
        if(v == null){
            try {
                if (key instanceof Integer) {
                    v = mItem.findViewById((Integer) key);
                } else if (key instanceof String) {
                    v = mItem.findViewWithTag(key.toString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            put(key, v);
            return v;
        }
        return v;
    }

    public void setItemLayout(int itemLayout) {
        this.mItemLayout = itemLayout;
    }

    public int getItemLayout() {
        return mItemLayout;
    }

    /**
     * Returns null for a null view or when the tag holds something other than a ViewHolder.
     * layoutRes is used only when a new holder is created; an existing holder keeps its layout.
     */
    public static ViewHolder getViewHolder(View convertView, int layoutRes){
        if(convertView == null){
            return null;
        }
        Object holder = convertView.getTag();
        if( holder == null){
            holder = new ViewHolder(convertView, layoutRes);
        }else {
            if (!(holder instanceof ViewHolder)) {
                return null;
            }
        }
        convertView.setTag(holder);
        return (ViewHolder)holder;

    }

    public static ViewHolder getViewHolder(View convertView){
        return getViewHolder(convertView, 0);
    }

    public boolean containsKey(Object key){
        return mListOfSubItems.containsKey(key.toString());
    }

    public boolean isThisMyLayout(Integer layoutId){
        return mItemLayout == layoutId.intValue();
    }

    public void addCustomViews(View item,Integer[] customItemViews){
        for(Integer viewId : customItemViews){
            View view = item.findViewById(viewId);
            if(view != null){
                put(""+viewId,view);
            }
        }
    }

    public boolean isEmpty() {
        return mListOfSubItems.isEmpty();
    }
}
