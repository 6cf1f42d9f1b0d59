package com.ralvotro.es.common;

/**
 * スクリーンをID登録にて管理するクラス
 */
public class Screen
{
    // 登録されていないID （メニュー名）
    public static final int None 		= -1;

    // ホーム (Home)
    public static final int HomeCoupon = 200;	// クーポン（スタンプ）ページ  メニュー:200
    /**
     * Home screens use the 200s and info screens the 300s. SchemeParse stores these numbers under
     * "ScreenID", and its -1 for an unresolved screen equals None.
     */
    public static final int HomePointStamp = 201;   // ポイント/スタンプページ		メニュー:201
    public static final int HomeBooking = 206;		// 予約ページ		メニュー:206
    public static final int HomeHP = 207;		// HPホームページ		メニュー:207
    public static final int HomeEquateList = 208;		// 一覧ページ	メニュー:208
    public static final int HomeScratch = 209;  // スクラッチ
    public static final int HomePhoto = 210;    // 写真
    public static final int PhotoInfo = 211;	// 写真詳細ページ				メニュー:211
    public static final int HomeWeb = 212;   // WEB
    public static final int HomeVoice = 213;	// ボイス リスト			メニュー:213
    public static final int HomeMenuList = 214;		// ショップメニュー情報		メニュー:214
    public static final int ShopInfoList = 203;		// ラインアップページ		メニュー:203
    public static final int HomeTalk = 216; // 掲示板
    public static final int HomeRanking = 217; // ランキング
    public static final int HomeMoney = 218;    // マネー
    public static final int HomeEvent = 219; // イベント
    public static final int HomeTel = 220; // 電話
    public static final int HomeMap = 230; // 地図
    public static final int HomeWebList = 240; // WEBリスト
    public static final int HomeNews = 251; // ニュース


    /**
     * SchemeParse derives the beacon menu type as Beacon / 100, which is 20, so changing this
     * value also changes that menu type.
     */
    public static final int Beacon = 2000; // ビーコン
    public static final int ShopMap = 501;		// 地図（MAP）ページ		メニュー:501
    public static final int ShopDesc = 502;		// 案内表示情報				メニュー:502

    // 会員 (Account)
    public static final int Account = 16;		// 会員メニュー			メニュー:16
    /**
     * Main (15), Account (16), ShopTop (17) and Info (18) equal the raw numbers SchemeParse
     * assigns for the bare home, member, shop and info hosts. A change here needs the same change
     * there.
     */
    public static final int AccountMemberEdit = 400;		// 会員情報変更 		メニュー:400

    // ショップインフォメーション(SHOP)
    public static final int ShopTop = 17;		// ショップトップ			メニュー:17
    public static final int ShopInfo = 500;	// ショップインフォメーションメニュー		メニュー:500
    public static final int PointStampExchangeList = 410;		// ポイント/スタンプ交換一覧		メニュー:410
    public static final int PointStampExchangeSubList = 411;		// ポイント/スタンプ交換サブ一覧		メニュー:411

    // 外部サイト (Web)
    public static final int Web = 800;			// WEB画面

    // 店舗一覧 (Branch)
    public static final int BranchList = 600;		// 店舗一覧
    public static final int MenuInfo = 510;		// メニュー情報

    // 各種履歴 (History)
    public static final int ScratchHistoryList = 700;		// スクラッチHistory一覧			メニュー:700
    public static final int ScratchHistoryUse = 701;		//スクラッチHistory使い方			メニュー:701
    public static final int PointHistory = 1000;		// ポイント取得/消費履歴		メニュー:1000

    // INFO(Info)
    public static final int Info = 18;		// インフォメーションメニュー			メニュー:18
    public static final int InfoFree = 309;		// インフォメーションフリー			メニュー:309
    public static final int InfoBeaconList = 301;		// ビーコンリスト			メニュー:301
    public static final int InfoPushList = 300;		// プッシュリスト			メニュー:300
    public static final int InfoRegulation = 302;		// インフォメーション法規			メニュー:302
    public static final int InfoTransferTop = 304;		// MailMembers引き継ぎTOP		メニュー:304
    public static final int InfoTransferGet = 305;		// MailMembers引き継ぎCreate/Get	メニュー:305
    public static final int InfoTransferInput = 306;		// MailMembers引き継ぎInput	メニュー:306
    public static final int InfoPrivacyPolicy = 307;		// インフォメーションプライバシーポリシー	メニュー:307
    public static final int InfoAboutApp = 308;		// アプリについて		メニュー:308

    // メイン (Main)
    public static final int Main = 15;		// メインメニュー	メニュー:15
    // Webのみ（メニューになし）
    public static final int MMWeb = 3000;		// MailMembers Web画面			メニュー:3000

    // 仮会員登録
    public static final int MemberRegistration = 900;

    // ホームイメージの更新
    public static final int UpdateHomeImages = 910;


    public static final int HomeSlide = 250;    // スライド画面
}
