/*
 * Drives a bar of up to five fixed tab buttons whose view IDs come from parallel arrays.
 * onCreateView builds one holder per slot and hides every slot; setMenu then fills slots in order
 * from the design setting's tab menus, maps each menu type to its slot, and records the main (type
 * 15) and talk (type 11) tabs. A click asks MainActivity's BackStack for that tab's history and
 * then highlights the tab. selectByTabIndex tints the chosen tab with the configured icon color
 * and the rest gray, and setEnabled overrides later setVisibility calls.
 */
package com.ralvotro.es.fragments.common;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.BackStack;
import com.ralvotro.es.common.MMApplication;
import com.ralvotro.es.common.MenuDescription;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TabFragment extends Fragment {
    private static class TabButtonHolder {
        View mButton;
        ImageView mIcon;
        TextView mText;
        TextView mBadge;
    }

    /**
     * Index i of each array holds the button, icon, label and badge IDs of slot i, so all four
     * must stay TabMaxCount long.
     */
    private static final int TabMaxCount = 5;
    private static final int TabID[] = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};
    private static final int TabImageID[] = {R.id.tab1_image, R.id.tab2_image, R.id.tab3_image, R.id.tab4_image, R.id.tab5_image};
    private static final int TabTextID[] = {R.id.tab1_text, R.id.tab2_text, R.id.tab3_text, R.id.tab4_text, R.id.tab5_text};
    private static final int TabBadgeID[] = {R.id.tab1_budge, R.id.tab2_budge, R.id.tab3_budge, R.id.tab4_budge, R.id.tab5_budge};

    private ArrayList<TabButtonHolder> mButtons;
    /**
     * -1 means no tab is highlighted.
     */
    private int mCurrentTabIndex;
    private int mMainTabIndex;
    /**
     * Slot whose badge setTalkCount updates; -1 when no type-11 menu was set.
     */
    private int mTalkTabIndex;
    /**
     * While false, setVisibility is ignored so the bar stays hidden.
     */
    private boolean mEnableFlag;
    private HashMap<Integer, Integer> mMenuTypeMap;

    /**
     * Stored as each button's tag so the click listener can recover which menu the button stands
     * for.
     */
    private static class TabMenuDescription {
        private MenuDescription mMenuDescription;
        private int mIndex;
        public TabMenuDescription(MenuDescription menu) {
            mMenuDescription = menu;
        }
        public int getIndex() {
            return mIndex;
        }
        public void setIndex(int index) {
            mIndex = index;
        }
        public MenuDescription getMenuDescription() {
            return mMenuDescription;
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TabMenuDescription d = (TabMenuDescription) v.getTag();
            MenuDescription menu = d.getMenuDescription();
            // Menu types with no tab of their own map to the main tab, or to -1 when there is
            // none.
            int tabIndex = menuTypeToTabIndex(menu.getMenuType());
            BackStack backStack = ((MainActivity)getActivity()).getBackStack();
            if(tabIndex != -1) {
                // Empty history opens the menu fresh; re-tapping the current tab clears its
                // history and reopens the menu; switching to a tab with history restores its top
                // entry through changeScreen.
                if (backStack.size(tabIndex) == 0) {
                    ((MainActivity) getActivity()).onMenuItemClicked(menu,false);
                }else if (mCurrentTabIndex == tabIndex) {
                    backStack.clear(mCurrentTabIndex);
                    ((MainActivity) getActivity()).onMenuItemClicked(menu,false);
                }else {
                    Bundle arg = backStack.pop(tabIndex);
                    ((MainActivity) getActivity()).changeScreen(arg);
                }
            }
            // Runs even for -1, which clears every highlight.
            selectByTabIndex(tabIndex);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        mEnableFlag = true;
        // No main or current tab exists until setMenu runs.
        mMainTabIndex = -1;
        mCurrentTabIndex = -1;
        mButtons = new ArrayList<>();
        mMenuTypeMap = new HashMap<Integer,Integer>();
        for (int i = 0; i < TabMaxCount; i++) {
            TabButtonHolder h = new TabButtonHolder();
            h.mButton = view.findViewById(TabID[i]);
            h.mIcon = view.findViewById(TabImageID[i]);
            h.mText = view.findViewById(TabTextID[i]);
            h.mButton.setOnClickListener(mOnClickListener);
            // All slots start hidden; setMenu shows only those it fills.
            h.mButton.setVisibility(View.GONE);
            h.mBadge = view.findViewById(TabBadgeID[i]);
            h.mBadge.setVisibility(View.GONE);
            mButtons.add(h);
        }
        selectByTabIndex(0);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mButtons is null from here until the next onCreateView, so setMenu, selectByTabIndex and
        // setTalkCount need a live view.
        mButtons = null;
    }

    public int getCurrentTabIndex() {
        return mCurrentTabIndex;
    }

    public void setMenu(MMApplication application, Context context) {
        Iterator<MenuDescription> iterator = application.designSetting.getTabMenuIterator();
        for(int i=0; i < mButtons.size(); i++) {
            mButtons.get(i).mButton.setVisibility(View.GONE);
        }
        mMainTabIndex = -1;
        mTalkTabIndex = -1;
        // One slot per menu in iterator order, so the iterator must yield no more than TabMaxCount
        // menus.
        int tabIndex = 0;
        while (iterator.hasNext()) {
            MenuDescription menu = iterator.next();
            TabMenuDescription d = new TabMenuDescription(menu);
            d.setIndex(tabIndex);
            TabButtonHolder h = mButtons.get(tabIndex);
            h.mButton.setTag(d);
            h.mText.setText(menu.getMenuTitle());
            h.mButton.setVisibility(View.VISIBLE);
            Picasso.with(context).load(menu.getMenuImage()).into(h.mIcon);
            int menuType = d.getMenuDescription().getMenuType();
            // A later menu of the same type overwrites the earlier mapping.
            mMenuTypeMap.put(menuType,tabIndex);

            // メニュー種別3のタブは種別2も受け持つ
            if(menuType == 3){
                mMenuTypeMap.put(2,tabIndex);
            }

            if (menuType == 15) {
                mMainTabIndex = tabIndex;
            }
            if (menuType == 11) {
                mTalkTabIndex = tabIndex;
            }

            tabIndex++;
            // If no type-15 menu has been seen yet, this selects -1 and clears the highlight.
            mCurrentTabIndex = mMainTabIndex;
            selectByTabIndex(mCurrentTabIndex);
        }
    }

    public int getMainTabIndex() {
        return mMainTabIndex;
    }

    public boolean isMainTab(int tabIndex) {
        return (tabIndex == mMainTabIndex);
    }

    public int menuTypeToTabIndex(int menuType) {
        int tabIndex;
        if (mMenuTypeMap.containsKey(menuType)) {
            tabIndex = mMenuTypeMap.get(menuType);
        }else {
            // Falls back to the main tab, itself -1 when no main tab was set.
            tabIndex = mMainTabIndex != -1 ? mMainTabIndex : -1;
        }
        return tabIndex;
    }

    public void selectByTabIndex(int tabIndex) {
        // Every tab is reset to gray first, so only the chosen one keeps the icon color.
        int color = getActivity().getResources().getColor(R.color.text_gray);
        for (TabButtonHolder h : mButtons) {
            h.mText.setTextColor(color);
            h.mIcon.setColorFilter(color);
        }
        if (tabIndex != -1) {
            TabButtonHolder h = mButtons.get(tabIndex);
            if (h != null) {
                color = ((MainActivity)getActivity()).getMMApplication().designSetting.getIconColor();
                h.mText.setTextColor(color);
                h.mIcon.setColorFilter(color);
            }
        }
        Log.d("TabCheck", "Tab Select:" + tabIndex);
        mCurrentTabIndex = tabIndex;
    }

    public void setVisibility(int visibility) {
        if (mEnableFlag == false) {
            return;
        }
        View view = getView();
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Unlike setVisibility, this always applies and forces VISIBLE or GONE.
     */
    public void setEnabled(boolean enable) {
        mEnableFlag = enable;
        View view = getView();
        if (view != null) {
            if (mEnableFlag) {
                view.setVisibility(View.VISIBLE);
            }else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void setTalkCount(int count) {
        if (mTalkTabIndex == -1) {
            return;
        }
        float textSize;
        int n;
        // Counts above 999 show as 999 and the text shrinks with digit count: 5 shows at 9sp, 42
        // at 8sp, 1500 as 999 at 7sp.
        if (count > 999) {
            n = 999;
        }else {
            n = count;
        }
        if (n > 99) {
            textSize = 7.0f;
        }else if (n > 9) {
            textSize = 8.0f;
        }else {
            textSize = 9.0f;
        }
        TextView badge = mButtons.get(mTalkTabIndex).mBadge;
        // Only a zero count hides the badge; any other count shows n.
        if (count == 0) {
            badge.setVisibility(View.GONE);
        }else {
            badge.setVisibility(View.VISIBLE);
            badge.setText(""+n);
            badge.setTextSize(textSize);
        }
    }
}
