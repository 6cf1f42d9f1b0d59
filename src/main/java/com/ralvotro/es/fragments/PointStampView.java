/*
 * Shows a membership point or stamp card with the buttons that belong to it, all driven by server
 * responses. When the view is created it requests the expiry list (A69) and the card configuration
 * (A68) at the same time. The A68 reply sets which buttons show, their titles and URL templates,
 * and whether a card is shown. If a card is shown, the reply starts an HtmlTextLoader; its
 * callback fetches counts (A70) and writes them into placeholder spans before the HTML goes into
 * the WebView. The card height comes from the measured WebView width and the server's card aspect
 * ratio, so the layout listener and the A68 reply both call setupCardSize.
 */
package com.ralvotro.es.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.fragments.common.CardWebViewClient;
import com.ralvotro.es.fragments.common.HtmlTextLoader;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.MMButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointStampView extends BaseFragment implements HtmlTextLoader.OnHtmlTextLoad {	
	private static final String TAG = "PointStampView";
	
	/**
	 * Read from the "MenuBranchID" argument, or 0 when that key is absent.
	 */
	private int mBranchId;

	private WebView mWebView;
	private MMButton mExpiryBtn;
	private MMButton mExchangeButton;
	private MMButton mHistoryButton;

	private MMButton mQRCodeBtn;
	private MMButton mInputBtn;

	private HtmlTextLoader mHtmlTextLoader;

	
	/**
	 * Holds the A69 reply as received. It stays null until that request succeeds and stays null
	 * when offline.
	 */
	private JSONArray mPointExpireList;
	
	/**
	 * URL templates from A68 that hold an empty "qrparam=" or "code=" key. sendQRCode and
	 * sendInputCode fill that key by string replacement.
	 */
	private String mQRCodeUnitURL;

    private String mCodeUnitURL;

	private String mHistoryURL;
	

	/**
	 * -1 means the A70 value has not arrived yet. showUnitCard leaves a placeholder empty for any
	 * negative value.
	 */
	private int mUnit;
	private int mVisitCount;
	private int mPurchasePrice;
	
	/**
	 * Measured WebView size, 0 until the first layout pass.
	 */
	private int mWebViewWidth;
	private int mWebViewHeight;
	/**
	 * Card image size from A68, 0 until that reply. setupCardSize needs both this and the WebView
	 * width to be nonzero.
	 */
	private int mCardWidth;
	private int mCardHeight;

	private String mInputStartUrl;
	private String mInputFinishUrl;	

	/**
	 * A66 flags, checked in the order NeedMail, NotRegist, ErrorMail. The first one that is true
	 * picks the error message.
	 */
	private boolean mNeedMail;
	private boolean mNotRegist;
	private boolean mErrorMail;	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reset on every view creation so values from an earlier view of this fragment instance
        // don't carry into the new one.
        mHtmlTextLoader = null;
        mUnit = -1;
        mVisitCount = -1;
        mPurchasePrice = -1;
        
        mWebViewWidth = 0;
        mWebViewHeight = 0;
        mCardWidth = 0;
        mCardHeight = 0;
        
        super.setTitle(6, "", "戻る");        
        Bundle args = getArguments();
        // getArguments() must be non-null here. The fragment has to be created with an arguments
        // bundle, even one without the branch key.
        if (args.containsKey("MenuBranchID")) {
            mBranchId = args.getInt("MenuBranchID");
        } else {
            mBranchId = 0;
        }        
        View v = inflater.inflate(R.layout.point_stamp, container, false);
        
        mWebView = (WebView) v.findViewById(R.id.webCard);
        mWebView.setWebViewClient(new CardWebViewClient(getMainActivity(), 2));
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Cached resources are used even when stale, and the network is used only when nothing is
        // cached.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Resize the card once the web view has been laid out
        mWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener is never removed, so it can fire after onDestroyView has cleared
				// mWebView.
				if (mWebView == null)
					return;
				mWebViewWidth = mWebView.getWidth();
				mWebViewHeight = mWebView.getHeight();
				// Layout and the A68 reply can arrive in either order. Each one calls
				// setupCardSize, which acts only once both sizes are known.
				setupCardSize();
			}
        });
        
        
        mExpiryBtn = (MMButton) v.findViewById(R.id.expiryBtn);
        mExpiryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	StringBuilder sb = new StringBuilder();
            	try {
	            	// If the A69 list has not arrived, the null access is caught below and the
	            	// alert shows with whatever lines were built, possibly none.
	            	for (int i = 0; i < mPointExpireList.length(); i++) {
	            		JSONObject json = mPointExpireList.getJSONObject(i);
	            		String date = json.getString("ExpiryDate");
	            		String unit = json.getString("Unit");
	            		// Each line is the date, four spaces, then the unit value followed by the
	            		// unit name from settings.
	            		sb.append(date + "    " + unit + getMMApplication().setting.getUnitName() + "\n");
	            	}
            	}catch(Exception e){
            		
            	}
                showAlert("有効期限", sb.toString(),"閉じる");            	
			}
        });
        
        // Hidden until the A68 reply shows it or removes it from the layout.
        mExpiryBtn.setVisibility(View.INVISIBLE);


        mExchangeButton = (MMButton) v.findViewById(R.id.pointExchangeBtn);
        mExchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	pointExchangeCheck();            	
			}
        });
        mExchangeButton.setVisibility(View.INVISIBLE);

        
        mHistoryButton = (MMButton) v.findViewById(R.id.historyBtn);
        mHistoryButton.setVisibility(View.INVISIBLE);
        
        // Looks up the same view as mHistoryButton again and attaches its click handler here.
        Button btn = (Button)v.findViewById(R.id.historyBtn);        	
        btn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
     			pointHistoryCheck();
    		}
		});
        
        mQRCodeBtn = (MMButton) v.findViewById(R.id.qrcodeBtn);
        mQRCodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View v) {
                qrcodeCheck();
            }
        });
        
        
        mInputBtn = (MMButton) v.findViewById(R.id.codeBtn);
        mInputBtn.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View v) {
                codeInputCheck();
            }
        });

        // Both requests run at once, and the code does not rely on which one completes first.
        getExpiryList();
        getPointStamp();
        
		customizeViewColor(v, new int[]{R.id.expiryBtn, R.id.pointExchangeBtn, R.id.historyBtn, R.id.qrcodeBtn, R.id.codeBtn});
        selectTab(2);
        return v;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Cancels an unfinished card HTML load and drops the reference. Nothing here restarts it
        // on resume, because only getPointStamp starts the load, and that runs from onCreateView.
        if(mHtmlTextLoader!=null) {
            mHtmlTextLoader.cancel(true);
            mHtmlTextLoader = null;
        }        
    }
    
    @Override
    public void onDestroyView() {
        mExpiryBtn = null;
        mQRCodeBtn = null;
        mInputBtn = null;
        mHtmlTextLoader = null;
        // Cleared so the layout listener and late callbacks can see that the view is gone.
        mWebView = null;
        super.onDestroyView();
    }    
    
    private void setupCardSize() {
    	// Returns early to avoid dividing by zero and to wait until both the card ratio and the
    	// WebView width are known.
    	if (mCardWidth == 0 || mWebViewWidth == 0)
    		return;
    	// Height scales the card's aspect ratio to the view width. Example: width 1080 with a
    	// 600x400 card gives 1080*400/600 = 720. Multiplying first keeps integer precision, and
    	// any remainder is truncated.
    	int webViewHeight = mWebViewWidth * mCardHeight / mCardWidth;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, webViewHeight);
		mWebView.setLayoutParams(params);
    }
    
    //
    // A69 有効期限一覧の取得
    //
    private void getExpiryList() {
		RequestParams params = new RequestParams();
		// The same c, ver and tp parameters go with every request in this class (A66, A68, A69,
		// A70).
		params.put("c", getCode());
		params.put("ver", "1.7");
		params.put("tp", getUnitFlag());
		Log.d(TAG, "getExpiryList params="+params.toString());
		
    	NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
    	// When offline the method returns silently and mPointExpireList stays null.
    	if (api._networkStatus==false) {
    		return;
    	}
    	api.getNew("A69", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
			@Override
			public void onJsonArray(JSONArray json) {
				mPointExpireList = json;
			}
		}, new ApiResponseHandler.OnFailureListener() {
			
			// A failure is ignored, so the expiry dialog later shows no lines.
			@Override
			public void onFailure() {
				
			}
		}));
	
	}
    
    //
    // A68 ポイント用ユニットカード閲覧
    //
    private void getPointStamp() {
		RequestParams params = new RequestParams();
		params.put("c", getCode());
		params.put("ver", "1.7");
		params.put("tp", getUnitFlag());
		Log.d(TAG, "getpoint params="+params.toString());
		
    	NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
    	if (api._networkStatus==false) {
    		return;
    	}    	
    	api.getNew("A68", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
			@Override
			public void onJsonObject(JSONObject json) {
				try  {
					Log.d(TAG, "getpoint onApiRequestSuccess="+json.toString());
	                // Every flag and title key is required. A missing key throws JSONException,
	                // shows the error alert and leaves the controls after it in their earlier
	                // state.
	                if (json.getBoolean("UnitCardFlag")) {	
	            		mWebView.setVisibility(View.VISIBLE);
	                	mCardWidth = json.getInt("CardImageWidth");
	                	mCardHeight = json.getInt("CardImageHeight");
	                	
	                	// Handles the case where layout finished before this reply arrived.
	                	setupCardSize();

						String unitCardUrl = json.getString("UnitCardURL");
	                	// The card HTML is requested only when a card is shown, so the A70 request
	                	// never runs otherwise.
	                	requestUnitCardHtml(unitCardUrl);
	                } else {
	                	mWebView.setVisibility(View.GONE);
	                }				
	                if (json.getBoolean("QRCodeFlag")) {
	                	mQRCodeBtn.setVisibility(View.VISIBLE);
	                	String title = json.getString("QRCodeButtonTitle");
	                	mQRCodeBtn.setText(title);
	                	mQRCodeUnitURL = json.getString("QRCodeUnitURL");
	                	
	                } else {
	                	mQRCodeBtn.setVisibility(View.GONE);
	                }
	                if (json.getBoolean("CodeFlag")) {
	                    mInputBtn.setVisibility(View.VISIBLE);
	                    String title = json.getString("CodeButtonTitle");
	                    mInputBtn.setText(title);
	                    mCodeUnitURL = json.getString("CodeUnitURL");
	                } else {
	                    mInputBtn.setVisibility(View.GONE);
	                }
	                if (json.getBoolean("ExpiryButtonFlag")) {
	                    mExpiryBtn.setVisibility(View.VISIBLE);
	                    String title = json.getString("ExpiryButtonTitle");
	                    mExpiryBtn.setText(title);
	                } else {
	                	mExpiryBtn.setVisibility(View.GONE);
	                }
	                if (json.getBoolean("HistoryButtonFlag")) {
	                	mHistoryButton.setVisibility(View.VISIBLE);
	                	String title = json.getString("HistoryButtonTitle");
	                	mHistoryButton.setText(title);
	                	// The history button becomes visible only in this branch, which also sets
	                	// mHistoryURL, so a click never finds it unset.
	                	mHistoryURL = json.getString("HistoryURL");
	                } else {
	                	mHistoryButton.setVisibility(View.GONE);
	                }
	
	                if (json.getBoolean("ExchangeButtonFlag")) {
	                	mExchangeButton.setVisibility(View.VISIBLE);    	
	                	String title = json.getString("ExchangeButtonTitle");
	                	mExchangeButton.setText(title);
	                } else {
	                	mExchangeButton.setVisibility(View.GONE);
	                }	
				} catch (JSONException ex) {
					showGetPointErrors();
				} catch (Exception ex) {
					ex.printStackTrace();
				}				
			}
		}, new ApiResponseHandler.OnFailureListener() {
			
			@Override
			public void onFailure() {
				showGetPointErrors();
			}
		}));
		
    }
    
    private void requestUnitCardHtml(String url) {
    	try {
	    	// Inserts values after the empty keys in the template. Example: "...?ver=&width=" with
	    	// a screen width of 1080 becomes "...?ver=1.7&width=1080". Every occurrence of each
	    	// key is filled.
	    	String ver = "ver=" + URLEncoder.encode("1.7", "UTF-8");
	    	String requestWidth = "width=" + getScreenWidth();
	    	String requestURL = url.replace("ver=", ver).replace("width=", requestWidth);
	    	// Kept in a field so onPause can cancel it. This fragment receives the result through
	    	// onHtmlTextLoad.
	    	mHtmlTextLoader = new HtmlTextLoader(this);
	    	// The thread pool runs this AsyncTask in parallel instead of queuing it behind other
	    	// tasks on the default serial executor.
	    	mHtmlTextLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{requestURL});
    	} catch (UnsupportedEncodingException ex) {
    		ex.printStackTrace();
    	}
    }
    
    //
    // A66 交換可否状態の確認
    //
    private void pointExchangeCheck() {
		RequestParams params = new RequestParams();
		params.put("c", getCode());
		params.put("ver", "1.7");
		params.put("tp", getUnitFlag());
		Log.d(TAG, "getPointExchangeCheck params="+params.toString());
	
    	NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
    	
    	if (api._networkStatus==false) {
    		return;
    	}      	
    	
    	api.getNew("A66", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
			@Override
			public void onJsonObject(JSONObject json) {
				try {
					Log.d(TAG, "A66 onApiRequestSuccess json="+json.toString());
					// All five keys are required. A missing key goes to the generic error alert
					// instead of any exchange decision.
					mNeedMail = json.getBoolean("NeedMail");
					mErrorMail = json.getBoolean("ErrorMail");
					mNotRegist = json.getBoolean("NotRegist");
					mInputStartUrl = json.getString("InputStartURL");
					mInputFinishUrl = json.getString("InputFinishURL");
					String errorMessage = null;
	                if (mNeedMail) {
	                	String unitName = getMMApplication().setting.getUnitName();
	                	errorMessage = unitName +"の交換にはメールアドレスの登録が必要です。";
	                } else if (mNotRegist) {
	                	errorMessage = "メールアドレスが仮登録です。メールアドレスの本登録をしてください。メールアドレスを確認後、登録ボタンを押してください。";
	                } else if (mErrorMail) {
	                	errorMessage = "登録されているメールアドレスでメールが受けられないようです。会員情報を更新してください。";
	                }	
	                // Exchange opens only when no flag is set. Otherwise the error dialog leads to
	                // member editing.
	                if (errorMessage != null) {
	                	showPointExchangeErrors(errorMessage);
	                } else {
	                	gotoExchangeView();
	                }
					
				} catch (JSONException ex) {
					showGetPointErrors();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
			}
    	}, new ApiResponseHandler.OnFailureListener() {
			
			@Override
			public void onFailure() {
				showGetPointErrors();
			}
		}));
    }   
    
    private void pointHistoryCheck() {
    	
    	Bundle bundle = new Bundle();
    	// Opens the history URL in the app's web screen.
    	bundle.putInt("ScreenID", Screen.Web);
    	bundle.putInt("MenuType", 2);
    	bundle.putString("MenuUrl", mHistoryURL);
    	bundle.putString("Title", "");
    	((MainActivity) getActivity()).changeScreen(bundle);	
    }
    
    private void showGetPointErrors() {
		String unitName = getMMApplication().setting.getUnitName();
		String errorMessage = unitName + "情報を取得できませんでした。申し訳ございませんが再度お試しください。";
		showAlert("エラーが発生しました", errorMessage, "閉じる");
    }
    
    private void showPointExchangeErrors(String message) {
    	// Only the "閉じる" button opens member editing. Dismissing the dialog with back does not
    	// call this listener.
    	new AlertDialog.Builder(getActivity())
                .setTitle("交換不可")
                .setMessage(message) 
                .setPositiveButton("閉じる",  new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openMemberEdit();
						}
				}).show();
    }
    
    private void openMemberEdit() {
		Bundle bundle = new Bundle();
		bundle.putInt("ScreenID", Screen.AccountMemberEdit);
		// Passes the A66 start and finish URLs on to the member edit screen.
		bundle.putInt("MenuType", 16);   	
		bundle.putString("InputStartUrl", mInputStartUrl);
		bundle.putString("InputFinishUrl", mInputFinishUrl);
		changeScreen(Screen.AccountMemberEdit, bundle);
    }
    
    private void gotoExchangeView() {
		Bundle bundle = new Bundle();
		bundle.putInt("ScreenID", Screen.PointStampExchangeList);
		bundle.putInt("MenuType", 2);   	
    	bundle.putString("Title", "");
    	bundle.putInt("MenuBranchID", getBranchID());
    	((MainActivity) getActivity()).changeScreen(bundle);	    	
    }
    
    /**
     * Starts the scan in the activity. sendQRCode is public so the scanned value can be handed
     * back from outside.
     */
    private void qrcodeCheck() {
    	((MainActivity) getActivity()).startQRCodeScanActivity();
    }

    private void codeInputCheck() {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("コードを入力");

        LayoutInflater factory = LayoutInflater.from(activity);
        // Inflated with a null root because AlertDialog supplies the parent.
        final View view = factory.inflate(R.layout.dialog_code_input, null);

        builder.setView(view);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the text only when OK is pressed and passes it on as typed.
                String code = ((EditText) view.findViewById(R.id.editText)).getText().toString();
                sendInputCode(code);
            }
        });

        // A null listener just dismisses the dialog.
        builder.setNegativeButton("キャンセル", null);

        // Created before show so the focus listener below can reach its window.
        final AlertDialog alertDialog = builder.create();

        ((EditText)view.findViewById(R.id.editText)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard to show as soon as the code field gains focus.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        alertDialog.show();
    }

    public void sendInputCode(String code) {
        String search = "code=";

        // Fills the empty key in the A68 template. Example: "code=&x=1" with code "123" gives
        // "code=123&x=1". The input button is visible only when CodeFlag set this URL.
        String url = mCodeUnitURL.replace(search, search+code);
        sendCode(url);
    }
    public void sendQRCode(String qrcode) {
        sendCode(mQRCodeUnitURL.replace("qrparam=", "qrparam="+qrcode));
    }

    private void sendCode(String url) {
		String lt = "latitude=";
		String lng = "longitude=";
		// Appends the activity's current coordinates after every empty latitude and longitude key,
		// for both the QR and the typed-code paths.
		url = url.replace(lt, lt+((MainActivity) getActivity()).getLatitude());
		url = url.replace(lng, lng+((MainActivity) getActivity()).getLongitude());

		Bundle bundle = new Bundle();
    	bundle.putString("MenuUrl", url);
    	bundle.putString("Title", "");
    	// The filled URL opens in the web screen.
    	changeScreen(Screen.Web, bundle);
    }

    private void showUnitCard(String cardHtml) {
        // A null result from the loader leaves the WebView as it is.
        if (cardHtml == null) {
        	return;
        }
        // Placeholders must match these literal empty spans exactly, and each one is replaced by
        // the plain number. Example: with mUnit 12 the unit span becomes "12".
        if (mUnit >=0) {
        	cardHtml = cardHtml.replace("<span id=\"unit\"></span>", mUnit+"");
        }
        if (mVisitCount >=0) {
        	cardHtml = cardHtml.replace("<span id=\"visit\"></span>", mVisitCount+"");
        }
        if (mPurchasePrice >=0) {
        	cardHtml = cardHtml.replace("<span id=\"price\"></span>", mPurchasePrice+"");
        }
        // Loaded as a string with an "about:blank" base URL, so relative URLs in the card HTML
        // resolve against that base.
        mWebView.loadDataWithBaseURL("about:blank", cardHtml, "text/html", "UTF-8", null);
    }    
    
    @Override
    public void onHtmlTextLoad(final String unitText) {		
    	// The load has finished, so the reference is dropped and onPause no longer cancels a task
    	// that is done.
    	mHtmlTextLoader = null;        
        RequestParams params = new RequestParams();
        params.put("c", getCode());
        params.put("ver", "1.7");
        params.put("tp", getUnitFlag());
                
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // When offline the loaded HTML is discarded and the card stays blank.
        if (api._networkStatus==false) {
            Log.d(TAG, "initUnitCard network disabled.");
            return;
        }
    	api.getNew("A70", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
			@Override
			public void onJsonObject(JSONObject json) {
				try {
	                Log.d(TAG, "A70 onApiRequestSuccess json="+json.toString());            
	                mUnit = json.getInt("Unit");
	                mVisitCount = json.getInt("VisitCount");  
	                mPurchasePrice = json.getInt("PurchasePrice");                
	                // The counts must be stored before showUnitCard runs, or their placeholders
	                // would stay empty.
	                showUnitCard(unitText);
				} catch (JSONException ex) {
					// A missing count key shows the unit error instead of a partly filled card.
					showMemberErrors();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, new ApiResponseHandler.OnFailureListener() {
			
			@Override
			public void onFailure() {
				showMemberErrors();
			}
		}));
    }
    
    private void showMemberErrors() {
    	String errorMessage = "ユニット情報を取得できませんでした。申し訳ございませんが再度お試しください。";
    	showAlert("エラーが発生しました", errorMessage, "確認");
    }
    
    @Override
    public boolean isPushBackStack() {
        return true;
    }  
}
