package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.attributes.PacketListener;
import app.attributes.PacketManager;
import ui.MessageDialog;

//<< 구글 인앱결제 화면
public class GoogleBillActivity extends Activity implements View.OnClickListener, PacketListener {
    Context context = this;
    Handler handler = new Handler(Looper.getMainLooper());

    ConfigStore config = new ConfigStore(this);               //시스템환경정보 객체
    PacketManager packet = new PacketManager(this);           //패킷 송신용 객체

    BillingClient billingClient = null;           //구글 서비스 제공용 객체
    RadioGroup radioGroup = null;                                 //지불기간을 설정하는 라디오 버튼 그룹
    String[] skuIds = {"gnali_month_101", "gnali_month_102", "gnali_month_103", "gnali_month_106", "gnali_month_110", "gnali_month_112"};
    List skuItems = new ArrayList();                              //구글 아이템 정보 객체 리스트
    byte billingState = 0;                        //구글 아이템 상태 : 0-조회대기, 1-정상, 2-에러
    String imei = "";                             //IMEI번호
    long min = 0;                                 //전화번호
    byte payMode = 0;                             //결제처리 상태 : 1-결제준비, 2-미결제, 3-결제완료, 4-소비완료, 5-소비실패
    String requestId = "";                        //결제 요청시 전달하는 값
    final ArrayDeque<Byte> sentModes = new ArrayDeque<>(); //replies come in the order of the reports: each reply's payMode

    //< 01.결제 요청후 구글에서 응답이 도착할시 호출된다.
    PurchasesUpdatedListener purchaseUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult reponse, List purchased) {
            log("onPurchasesUpdated :: BillingResult[" + reponse.getResponseCode() + "]  Purchase Cnt[" + (purchased != null ? purchased.size() : 0) + "]");

            //응답이 정상이고 결제정보가 존재한다면...
            if (reponse.getResponseCode() == 0 && purchased != null) {
                //구글에서 지정된 결제정보를 리스트 형태로 받는다.
                for (Object obj : purchased) {
                    final Purchase purchase = (Purchase) obj;             //구글의 결제정보 객체 : 중첩문안에서 사용되기 때문에 final로 선언

                    log("onPurchasesUpdated[" + purchase.getAccountIdentifiers().getObfuscatedProfileId() + "] :: OrderID[" + purchase.getOrderId() + "]...process in queryPurchase() instead.");

                    //결제 진행중 : 결제가 진행중이지만 아직 요금이 결제되지 않은 상태이다.
                    if (purchase.getPurchaseState() == 2) {
                        handler.post(() -> sendPendingInfo(purchase));
                    }
                }
            }
        }

        //등록된 결제정보를 서버에 송신하고 처리 진행중인 상태로 설정한다.
        private void sendPendingInfo(Purchase purchase) {
            sendPaymentInfo((byte) 2, purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), (byte) 0, (short) 0, "", 0L, purchase.getPurchaseToken());
        }
    };



    //< 02. 결제 요청시의 Response를 처리한다.
    private void sendPurchaseInfo(Purchase purchase) {
        sendPaymentInfo((byte) 3, purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), (byte) 0, (short) 0, "", 0L, purchase.getPurchaseToken());
    }
    private void sendConsumedInfo(Purchase purchase) {
        sendPaymentInfo((byte) 4, purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), (byte) 0, (short) 0, "", 0L, purchase.getPurchaseToken());
    }
    private void sendConsumeFailed(Purchase purchase, BillingResult billingResult) {
        sendPaymentInfo((byte) 5, purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), (byte) 0, (short) 0, "", 0L, purchase.getPurchaseToken());

        AppUtils.log(context, "[E][GoogleBillActivity] 구글 결제 소비 실패 (OrderId:" + purchase.getOrderId() + ")(Result:" + billingResult.getResponseCode() + ")(Token:" + purchase.getPurchaseToken() + ")", "");
    }

    //< 03.서버로부터 결제정보 송신결과가 도착할시 처리한다.
    @Override
    public void onPacketReceived(int reqCode, byte[] sndData, String sndIp) {
        //the consume report (4) may be sent before the purchased report's (3) reply arrives
        if (!sentModes.isEmpty()) payMode = sentModes.poll();

        if(reqCode < 0) {
            showDialog(getString(R.string.googlebill_diag_commerr_title), getString(R.string.googlebill_diag_content_customer), false);
            log("ERR!! reportBack :: 통신실패가 발생되었습니다. : " + reqCode);

            return;
        }

        //응답여부를 확인
        ByteBuffer sBuf = ByteBuffer.wrap(sndData);
        final short svcCode = sBuf.getShort(9);

        //응답내용을 분석
        byte resPrefix = sBuf.get(49);
        byte resFlag = sBuf.get(50);
        if(svcCode != 5300)
            return;

        //에러의 경우 대책을 호출한다.
        if (resPrefix == 69 || resPrefix == 73) {
            short resFunc = sBuf.getShort(50);
            short msgLen = sBuf.getShort(52);
            int msgBytes = Math.max(0, Math.min(msgLen, sndData.length - 54));
            String msgData = new String(sndData, 54, msgBytes).trim();

            if (resPrefix == 69) {
                showDialog(getString(R.string.googlebill_diag_recverr_title), getString(R.string.googlebill_diag_content_customer), false);
                log("ERR!! reportBack :: 에러응답이 수신되었습니다. : " + resFunc);
            }
            else {
                AppUtils.showMessage(context, msgData, false);
            }

            return;
        }

        //결제준비 응답인 경우 구글 결제를 시작한다.
        if (payMode == 1) {
            //정상이 아닌 경우 에러메시지 표시후 리턴
            if (resFlag != 1) {
                showDialog(getString(R.string.googlebill_diag_recvfail_title), getString(R.string.googlebill_diag_content_customer), false);
                log("ERR!! reportBack :: 처리가 실패되었습니다. : " + resFlag);
                return;
            }

            //에러가 아닌 경우 구글 결재모드
            log("launchBillingFlow calling...");

            //구글결제 기능을 호출한다.
            ProductDetails skuDetailsObj = (ProductDetails) skuItems.get(radioGroup.getCheckedRadioButtonId());

            //구글에서 결재동작을 위해 셋팅된 정보를 리스트에 담는다.
            List productList = new ArrayList();
            productList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetailsObj).build());

            //구글에서 사용하는 결재 정보를 구성한다.
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList)
                    .setObfuscatedProfileId(requestId)       //결제요청시 생성한 요청번호
                    .setObfuscatedAccountId(AppUtils.toHashedId(config.imei))    //IMEI로부터 변환한 ID값
                    .build();

            BillingResult billingResult = billingClient.launchBillingFlow(this, purchaseParams);

            if (billingResult.getResponseCode() != 0) {
                showDialog(getString(R.string.googlebill_diag_itemerr_title), getString(R.string.googlebill_diag_content_customer), false);
                AppUtils.log(context, "[E][GoogleBillActivity] launchBillingFlow failed...구글 결제 팝업 실패 (Response:" + billingResult.getResponseCode() + ")", "");
            }
        }
        //결제정보 송신후 에러처리
        else if (payMode == 2 || payMode == 3) {
            //결제완료 상태인 경우만 결과를 확인한다.
            if (payMode == 3) {
                //미처리/처리중 상태에서 정상이 들어온 경우 결제처리가 불가능해 진다.
                if (requestId.equals("") && resFlag == 1) {
                    showDialog(getString(R.string.googlebill_diag_notapply_title), getString(R.string.googlebill_diag_content_period), false);
                    return;
                }

                //결재처리 시작후 결과가 아닌 경우 처리한다.
                if (requestId.equals("")) {
                    return;
                }

                //정상이 아닌 경우 에러메시지 표시후 리턴
                if (resFlag != 1) {
                    showDialog(getString(R.string.googlebill_diag_recvfail_title), getString(R.string.googlebill_diag_content_customer), false);
                    log("ERR!! reportBack :: 처리가 실패되었습니다. : " + resFlag);
                    return;
                }
            }

            //화면을 종료한다.
            finish();
        }
    }

    //< 04.에러 발생시 에러 메시지를 표시한다.
    public void showDialog(String title, String text, boolean transfer) {
        //종료중인 화면에서는 다이얼로그를 표시하지 않는다.
        if (isFinishing()) return;

        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(text);

        dialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //공통 버튼 추가 (1:1 문의)
        dialog.setNegativeButton(this.getString(R.string.googlebill_diag_question), new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent(context, CustomerActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        //이관버튼 추가
        if (transfer) {
            dialog.setNeutralButton(this.getString(R.string.googlebill_diag_transfer), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();

                    //번호이관 요청을 한다.
                    AppUtils.openPayment(context, (byte) 3, config.imei, config.minNo, imei, min, config.countryCd, config.svrIp, packet.language);
                }
            });
        }

        //다이얼로그를 표시한다.
        dialog.show();
    }

    //<< 구글 서버와 자료를 주고받은 내용을 보관한다.
    public void log(String msg) {
        GNaliApplication app = (GNaliApplication)(getApplicationContext());
        app.writeLog("[GBILL]" + msg);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //< 구글 동작시 호출될 함수 정의                                                                   //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //< 01.결제 정보가 수신될시 처리를 한다.
    public void handlePurchase(Purchase purchase) {
        log("handlePurchase[" + purchase.getAccountIdentifiers().getObfuscatedProfileId() + "] :: OrderId[" + purchase.getOrderId() + "], PurchaseState[" + purchase.getPurchaseState() + "]");

        //서버에 구글 결재정보를 송신한다.
        handler.post(() -> sendPurchaseInfo(purchase));

        //해당지불을 성공시킨 것으로 한다.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        //구글 서버에 결재정보를 소모처리한다.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult reponse, String purchaseTonken) {
                log("onConsumeResponse[" + purchase.getAccountIdentifiers().getObfuscatedProfileId() + "] :: OrderId[" + purchase.getOrderId() + "], billingResult[" + reponse.getResponseCode() + "]");

                //결재정보 소모성공시 서버에 내용을 전송한다.
                if (reponse.getResponseCode() == 0) {
                    try { //전송전 잠시 대기한다.
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    handler.post(() -> sendConsumedInfo(purchase));
                }
                //실패시 에러메시지를 로그화일에 보관한다.
                else {
                    try { //전송전 잠시 대기한다.
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    handler.post(() -> sendConsumeFailed(purchase, reponse));
                }
            }
        });
    }

    //< 02.구매한 결재정보를 조회한다.
    public void queryPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult reponse, List purchases) {
                log("onQueryPurchasesResponse :: Result[" + reponse.getResponseCode() + "], found purchases[" + (purchases != null ? purchases.size() : 0) + "]");

                //정상인 경우
                if (reponse.getResponseCode() == 0) {
                    if (purchases != null && !purchases.isEmpty()) {
                        for (Object obj : purchases) {
                            final Purchase purchase = (Purchase) obj;
                            log("onQueryPurchasesResponse[" + purchase.getAccountIdentifiers().getObfuscatedProfileId() + "] :: OrderID[" + purchase.getOrderId() + "], State[" + purchase.getPurchaseState() + "]");

                            //결제가 완료되었어야 할 상태(비지니스 처리, 소비 처리)인 경우만 진행하도록 한다.
                            if (purchase.getPurchaseState() == 1)
                                handlePurchase(purchase);

                            //그 외의 상태는 무시한다.
                        }
                    }
                }
                //조회에서 에러가 발생한 경우
                else {
                    handler.post(() -> showQueryError(reponse));
                }
            }

            //에러 메시지 표시용 함수
            private void showQueryError(BillingResult reponse) {
                //구글 서버와 유저 정보를 조회를 실패시 안내메시지를 표시한다.
                showDialog(getString(R.string.googlebill_diag_searchhis_title), getString(R.string.googlebill_diag_content_customer), false);
                AppUtils.log(context, "[E][GoogleBillActivity] onQueryPurchasesResponse failed!!...구매 기록을 조회할 수 없습니다. RESULT[" + reponse.getResponseCode() + "]", "");
            }
        });
    }

    //< 03.구글결제활동의 처리결과를 서버에 송신한다.
    public void sendPaymentInfo(byte mode, String orderId, String requestId, byte period, short payment, String currency, Long price, String token) {
        log("sendPaymentInfo[" + mode + "] :: PayLoad[" + orderId + "], OrderId[" + requestId + "]");

        //서버 전송용 패킷을 구성
        short byteSize = (short)(157 + token.getBytes().length);  // 전체 byte 수
        byte outBuf[]  = new byte[byteSize];
        java.util.Arrays.fill(outBuf, (byte)0);

        ByteBuffer sBuf = ByteBuffer.wrap(outBuf);

        sBuf.position(50);
        sBuf.put(imei.getBytes());                      //IMEI               (15byte)
        for (int i = 0; i < 15 - imei.getBytes().length; i++)
            sBuf.put((byte) 0);

        sBuf.putLong(min);                              //전화번호           (8byte)
        sBuf.put((byte) 1);                             //플래그             (1byte)
        sBuf.put(period);                               //결재기간           (1byte)
        sBuf.putShort(payment);                         //결재금액           (2byte)
        sBuf.put(orderId.getBytes());                   //구글 결재정보 랩퍼 (30byte)
        for (int i = 0; i < 30 - orderId.getBytes().length; i++)
            sBuf.put((byte) 0);
        sBuf.put(requestId.getBytes());                 //주문번호           (30byte)
        for (int i = 0; i < 30 - requestId.getBytes().length; i++)
            sBuf.put((byte) 0);
        sBuf.put(currency.getBytes());                  //통화단위           (5byte)
        for (int i = 0; i < 5 - currency.getBytes().length; i++)
            sBuf.put((byte) 0);
        sBuf.putLong(price);                            //결재금액           (8byte)

        sBuf.put(mode);                                 //결재처리상태       (1byte) : 1-결제준비, 2-미결제, 3-결제완료, 4-소비완료, 5-소비실패
        payMode = mode;
        sentModes.add(mode);
        for (int i = 0; i < 4; i++)
            sBuf.put((byte) 0);                         //예비공간1          (4byte)
        sBuf.putShort((short) token.getBytes().length); //구글 결재토큰 길이 (2byte)
        if (!token.equals(""))
            sBuf.put(token.getBytes());                 //구글 결재토큰

        packet.makeHeader(config, outBuf, (short) (byteSize), (short) 5300, (byte) 0);

        //서버와의 TCP/IP 상호처리 진행
        new SocketTask(this,
                        this,
                        true,
                        config,
                        packet,
                        outBuf,
                        config.minNo,
                        false
        ).execute();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //< 화면 제어용 함수
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //< 01.버튼 조작시 동작을 정의한다.
    @Override
    public void onClick(View v) {
        //상단의 돌아가기 버튼
        if (v == findViewById(R.id.top_btn_back)) {
            finish();
        }

        //결제수단 등록방법보기
        else if (v == findViewById(R.id.linear_btn_manual)) {
            String url = AppUtils.buildBaseUrl(config.svrIp, packet.webPort) + "/manual/extend.html";
            url = url + "?OsVer=" + android.os.Build.VERSION.RELEASE;
            url = url + "&AppVer=" + (int) packet.appVersion;
            url = url + "&Model=" + config.model;

            AppUtils.openUrl(this, url);
        }

        //결제하기 버튼
        else if (v == findViewById(R.id.txt_btn_pay)) {
            //결재정보 조회가 처리중인지 확인한다.
            if (billingState == 0) {
                Toast.makeText(context, getString(R.string.googlebill_alert_wait), Toast.LENGTH_SHORT).show();
                return;
            }

            //결재정보 조회가 불가능한 경우
            if (billingState == 2) {
                showDialog(getString(R.string.googlebill_diag_notable_title), getString(R.string.googlebill_diag_content_customer1), true);
                return;
            }

            //지원모드이고 ITEM정보가 조회된 경우는 아래 부분을 처리한다.
            //001. 선택한 사용기간을 가져온다.
            int id = radioGroup.getCheckedRadioButtonId();

            if (id == -1) {
                Toast.makeText(context, getString(R.string.googlebill_alert_select_period), Toast.LENGTH_SHORT).show();
                return;
            }

            String sku = ((ProductDetails) skuItems.get(id)).getProductId();
            String currencyType = ((ProductDetails) skuItems.get(id)).getOneTimePurchaseOfferDetails().getPriceCurrencyCode();    //통화단위
            long price = ((ProductDetails) skuItems.get(id)).getOneTimePurchaseOfferDetails().getPriceAmountMicros();             //가격(마이크로 단위)
            byte period = Byte.parseByte(sku.substring((sku.length() - 2), sku.length()));
            short payment = (short) (price / 1000000);  //등록금액

            //002. 해당 계정을 결제중으로 변경한다.
    		Random random = new Random(12L);
    		random.setSeed(System.currentTimeMillis());
            requestId = Integer.toString(random.nextInt(100000));
            sendPaymentInfo((byte) 1, requestId, "", period, payment, currencyType, price, "");
        }
    }

    //< 02.화면 가로세로 동작시 처리부분이다.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //< 화면 생성동작 함수                                                                             //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.init();
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) (getApplicationContext())).crashHandler);

        //생성전에 리소스를 초기화 한다.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_googlebill);

        int result;

        //001. 환경정보를 읽어들인다.
        if ((result = config.loadAll()) < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }

        //002. 송신패킷공통화를 초기화한다.
        if ((result = packet.load()) < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + result, Toast.LENGTH_SHORT).show();
            return;
        }

        //003. 인텐드로 부터 타겟 IMEI, MIN값을 받아온다.
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    imei = bundle.getString("IMEI");
                    min = bundle.getLong("MIN");
                }
            }
        } catch (Exception e) { }

        if (imei == null)
            imei = "";

        //004. 화면에 타겟 전화번호를 표시한다.
        TextView textview = findViewById(R.id.googlebill_tgt_min);
        textview.setText(AppUtils.formatPhoneNumber(context, config.countryCd, min, true));

        //005. 버튼에 클릭이벤트를 할당한다.
        radioGroup = findViewById(R.id.pay_radio_group);
        findViewById(R.id.top_btn_back).setOnClickListener(this);
        findViewById(R.id.txt_btn_pay).setOnClickListener(this);
        findViewById(R.id.linear_btn_manual).setOnClickListener(this);

        //< 006. 구글동작환경 설정 : BillingClient를 생성(Build), 동작시 호출될 리스너 설정, ITEM리스트를 생성후 Query처리한다.
        //1.Build : BillingClient를 생성한다.
        //setListener로 리스너 함수를 설정한다.
        billingClient = BillingClient.newBuilder(this).setListener(purchaseUpdatedListener).enablePendingPurchases().build();

        //2.구글 결제 서비스에 접속한다.
        billingClient.startConnection(new BillingClientStateListener() {
            //Google Play 서비스와의 연결이 끊어진 경우 발생하는 이벤트
            @Override
            public void onBillingServiceDisconnected() {
                handler.post(() -> showDisconnected());
            }

            //< 구글 서버와의 접속이 해제되었을 경우 처리한다.
            private void showDisconnected() {
                Toast.makeText(context, getString(R.string.googlebill_alert_disconn), Toast.LENGTH_SHORT).show();
                log("onBillingServiceDisconnected called...구글 서버와 연결이 종료되었습니다. Activity close!!");

                finish();
            }

            //Google Play 서비스와의 연결 설정 완료시 호출
            @Override
            public void onBillingSetupFinished(BillingResult reponse) {
                //접속으로의 초기화에 에러가 발생한 경우 메시지를 표시한다.
                if (reponse.getResponseCode() != 0) {
                    billingState = 2;

                    handler.post(() -> showSetupError(reponse));
                }
                //지원기능 확인
                else if (billingClient.isFeatureSupported("fff").getResponseCode() != 0) {
                    billingState = 2;

                    handler.post(() -> showUnsupported());
                }
                //접속시 정상적으로 초기화 된 경우 상품정보를 가져온다.
                else {
                    //구글 구매 기록을 조회한다.
                    billingState = 1;
                    queryPurchases();

                    //현재 시점에서 구글에 등록되어 있는 결재항목을 ResponseList에 가져온다.
                    List virtualSkus = new ArrayList();
                    for (int i = 0; i < skuIds.length; i++) {
                        virtualSkus.add(QueryProductDetailsParams.Product.newBuilder().setProductId(skuIds[i]).setProductType("inapp").build());       //인앱 결재 아이템정보를 생성한다.
                    }

                    //구글에서 사용할 ITEM을 생성하고 Query함수를 호출한다.
                    QueryProductDetailsParams sku = QueryProductDetailsParams.newBuilder().setProductList(virtualSkus).build();
                    billingClient.queryProductDetailsAsync(sku, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult reponse, List skuDetailsList) {
                            //에러가 발생한 경우 에러메시지를 표시한다.
                            if (reponse.getResponseCode() != 0 || skuDetailsList == null) {
                                handler.post(() -> showSkuError(reponse, skuDetailsList));
                                return;
                            }

                            //정보가 정상적으로 수신된 경우라디오 버튼을 화면에 Generation한다.
                            for (int i = 0; i < skuDetailsList.size(); i++) {
                                ProductDetails skuDetails = (ProductDetails) skuDetailsList.get(i);
                                skuItems.add(skuDetails);

                                final int fii = i;

                                //Tag에 SkuId와 실지지불금액을 조합해서 설정한다.
                                final String tag = skuDetails.getProductId() + "," + skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                                final String text;
                                String title = skuDetails.getTitle();
                                if (title.lastIndexOf("(") != -1)
                                    title = title.substring(0, title.lastIndexOf("(") - 1);

                                text = title + "  " + skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                handler.post(() -> addRadioButton(fii, tag, text));
                            }
                        }

                        //라디오 버튼 Generation(구글 SKU 정보 조회 처리후 호출되는 함수)
                        //구글의 상품 정보를 화면의 라디오 버튼에 표시한다.
                        private void addRadioButton(int index, String tag, String text) {
                            //Radio Button - LinearLayout parameter create
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, 0, 10);

                            //Radio Button - Setting
                            RadioButton rdo = new RadioButton(context);
                            rdo.setLayoutParams(params);
                            rdo.setId(index);
                            rdo.setTag(tag);            //상품ID,가격
                            rdo.setText(text);          //상품명  가격
                            rdo.setTextSize(17);

                            //6개월이면 기본선택(06이면)
                            if (tag.substring(tag.indexOf(',')-2, tag.indexOf(',')).equals("06"))
                                rdo.setChecked(true);

                            //Linear layout Add Radio Button
                            radioGroup.addView(rdo);
                        }

                        //SkuDetails Query 실패시 메시지를 표시한다
                        private void showSkuError(BillingResult reponse, List skuDetailsList) {
                            //구글 결재아이템 조회시 에러발생한 경우를 에러메시지를 표시한다.
            				showDialog(getString(R.string.googlebill_diag_searchitem_title), getString(R.string.googlebill_diag_content_customer1), true);
        		            AppUtils.log(context, "[E][GoogleBillActivity] onSkuDetailsResponse failed!!...결제 아이템을 불러올 수 없습니다. RESULT[" + reponse.getResponseCode() + "], SkuDetails Cnt[" + (skuDetailsList != null ? skuDetailsList.size() : 0) + "]", "");
                        }
                    });
                }
            }

            //< 구글 플랫폼 접속시 에러가 발생한경우 에러메시지를 표시한다.
            private void showSetupError(BillingResult billingResult) {
                showDialog(getString(R.string.googlebill_diag_notable_title), getString(R.string.googlebill_diag_content_customer1), true);
		        AppUtils.log(context, "[E][GoogleBillActivity] onBillingSetupFinished failed!!...구글 결제를 로드할 수 없습니다. RESULT[" + billingResult.getResponseCode() + "]", "");
            }

            //< 구글 플랫폼을 지원하지 않을 경우 에러메시지를 표시한다.
            private void showUnsupported() {
                showDialog(getString(R.string.googlebill_diag_notable_title), getString(R.string.googlebill_diag_content_customer1), true);
                AppUtils.log(context, "[E][GoogleBillActivity] onBillingSetupFinished failed!!...미지원 기능입니다. RESULT[" + billingClient.isFeatureSupported("fff").getResponseCode() + "]", "");
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //< 동작 시작 및 종료시 부가동작                                                                   //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //< 01.화면 해제시 처리
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (Exception e) {
            }
        }
    }

    //< 02.화면 활성화시 처리
    @Override
    public void onResume() {
        super.onResume();

        if (billingState == 1)
            queryPurchases();
    }

}
