/*
 * Lists the beacon history stored in BeaconDB after deleting entries older than the beacon
 * interval. Tapping an entry looks up its record by ID and opens the record's URL on the web
 * screen. The left button in the activity's title bar is wired in onCreate to return to the info
 * screen.
 */
package com.ralvotro.es.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.beacon.BeaconDB;
import com.ralvotro.es.beacon.BeaconHistory;
import com.ralvotro.es.beacon.BeaconHistoryDAO;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.fragments.common.BaseFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BeaconListView extends BaseFragment {

    private static final String TAG = "BeaconListView";

    /** ビーコン履歴の一覧 */
    private ArrayList<HashMap<String, String>> beaconList;
    private ListView beaconListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button btn;
        MainActivity activity = (MainActivity)getActivity();
        // The button belongs to MainActivity's title frame, not to this fragment's layout, so it
        // can be wired in onCreate before the view exists; this requires the host to be
        // MainActivity.
        btn = (Button)(activity.getMainTitleFrameLayout()).findViewById(R.id.main_title_leftBtn);
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Log.d(TAG, "Left Button Clicked");
                        changeScreen(Screen.Info);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 上のタイトルバーの設定
        super.setTitle(6, "", "戻る");

        View v = inflater.inflate(R.layout.beaconlist, container, false);
        beaconListView = (ListView)v.findViewById(R.id.beaconListView);

        // The list is rebuilt, and old entries pruned, each time the view is created.
        getBeaconList();

        this.selectTab(18);

        return v;
    }

    //ビーコン履歴一覧取得関数
    private void getBeaconList() {
        //古い履歴を削除した上でデータベースからビーコン履歴を取得する
        BeaconHistoryDAO beaconHistoryDAO = BeaconDB.getInstance().getBeaconHistoryDAO();
        // getTime is in milliseconds, so entries older than now minus the interval, in
        // milliseconds, are deleted before the list is read.
        beaconHistoryDAO.deleteAllBeforeTime(new Date().getTime() - BeaconDB.getInstance().getBeaconInterval());
        List<BeaconHistory> histories = beaconHistoryDAO.findAll();
        // Items are added in findAll order, so a position in beaconList matches the same position
        // in the ListView.
        this.beaconList = new ArrayList<HashMap<String, String>>();
        for( BeaconHistory bh : histories ) {

            // リストアイテムごとに新しいHashMapインスタンスを作成して内容を保存
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("ItemTitle",bh.title); // リストアイテムのタイトル
            item.put("BeaconId", String.valueOf(bh.id));  // ビーコン履歴のID
            // beaconListにリストアイテムを追加
            beaconList.add(item);
        }

        // simpleadapterの各項目とレイアウトの各IDを関連づける
        final int color = getMMApplication().designSetting.getTextColor();
        // Items carry no "ItemDate" key, so SimpleAdapter binds an empty text to the date view;
        // the binder still runs for it.
        SimpleAdapter simpleAdapter = new SimpleAdapter(
                getActivity(),
                beaconList,
                R.layout.pushitem,
                new String[]{"ItemTitle", "ItemDate"},
                new int[]{R.id.pushItemTitle, R.id.pushItemDate});

        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                String tag = (String)view.getTag();
                // Only views tagged "date" get the design text color. Returning false lets
                // SimpleAdapter set the text itself.
                if (tag.equals("date")) {
                    TextView textView = (TextView) view;
                    textView.setTextColor(color);
                }
                return false;
            }
        });

        // リストアイテムをセットする
        this.beaconListView.setAdapter(simpleAdapter);

        this.beaconListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // クリックされたアイテムを取得します
                HashMap<String, String> item = (HashMap<String, String>) beaconListView.getItemAtPosition(arg2);

                // ログ出力
                Log.d(TAG, "Selected item index=" + arg2);
                Log.d(TAG, "Selected item mTitle=" + item.get("ItemTitle"));

                BeaconHistoryDAO beaconHistoryDAO = BeaconDB.getInstance().getBeaconHistoryDAO();
                int id = 0;
                try {
                    // The ID is read back from the map at the clicked position; if it cannot be
                    // parsed, the tap is ignored.
                    id = Integer.parseInt(beaconList.get(arg2).get("BeaconId"));
                } catch( Exception e ) {
                    return;
                }
                // The record may have been deleted since the list was built; in that case the tap
                // does nothing.
                BeaconHistory beaconHistory = beaconHistoryDAO.findById(id);
                if( beaconHistory == null ) return;

                Bundle bundle = new Bundle();
                // Opens the record's URL on the web screen with menu type 18.
                bundle.putInt("ScreenID", Screen.Web);
                bundle.putInt("MenuType", 18);
                bundle.putString("MenuUrl", beaconHistory.url);
                bundle.putString("Title", "");
                ((MainActivity)getActivity()).changeScreen(bundle);
            }
        });
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
