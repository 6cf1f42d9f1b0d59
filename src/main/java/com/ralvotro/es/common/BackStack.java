/*
 * Keeps a separate history of screen Bundles for each of five tabs, one Stack per tab index. A
 * push is skipped when its ScreenID equals the one already on top, so re-entering the same screen
 * adds no entry. Every method that takes a tab index ignores one outside the range: size returns
 * 0, pop returns null, and push and clear do nothing. allClear empties all five stacks at once.
 */
package com.ralvotro.es.common;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

public class BackStack {

    private static final String TAG = "BackStack";

    /**
     * Number of tabs; valid tab indexes are 0 to 4.
     */
    private static final int TabSize = 5;
    private ArrayList<Stack<Bundle>> mStack;
    public BackStack()
    {
        mStack = new ArrayList<>();
        for ( int index = 0; index < TabSize; ++index) {
            mStack.add(new Stack<Bundle>());
        }
    }

    public void push( int tabIndex, Bundle info)
    {
        Log.d("TabCheck", "Push MenuType:" +  info.getInt(Constants.MenuType) + " Tab index:" + tabIndex);
        if (tabIndex >= 0 && tabIndex < TabSize) {
            if (mStack.get(tabIndex).size() > 0) {
                // Only the top entry is compared: with screen 7 on top another 7 is dropped, but a
                // stack holding 7 then 3 still accepts 7 again.
                if (mStack.get(tabIndex).peek().getInt(Constants.ScreenID) != info.getInt(Constants.ScreenID)) {
                    mStack.get(tabIndex).push(info);
                }
            } else {
                mStack.get(tabIndex).push(info);
            }
        }
    }

    public int size(int tabIndex)
    {
        if (tabIndex >= 0 && tabIndex < TabSize) {
            return mStack.get(tabIndex).size();
        }
        return 0;
    }

    public Bundle pop( int tabIndex )
    {
        Bundle info = null;
        if ( tabIndex >= 0 && tabIndex < TabSize) {
            // Stack.pop throws EmptyStackException when this tab's stack is empty, so callers
            // check size first.
            info = mStack.get(tabIndex).pop();
        }
        if (info != null) {
            Log.d("TabCheck", "Pop MenuType:" +  info.getInt(Constants.MenuType) + " Tab index:" + tabIndex);
        }
        return info;
    }
    public void clear( int tabIndex)
    {
        if ( tabIndex >= 0 && tabIndex < TabSize) {
            mStack.get(tabIndex).clear();
        }
    }
    public void allClear()
    {
        for ( int index = 0; index < TabSize; ++index) {
            mStack.get(index).clear();
        }
    }
}
