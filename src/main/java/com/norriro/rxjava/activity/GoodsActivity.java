/*
 * Shows one goods item, loaded by "code" or, if there is none, by "goodsId" from the intent. The
 * response is kept in mData, and init() passes it to the goods and introduction fragments, which
 * the radio group swaps in the same container. init() also sets the buttons from stock and
 * collection state. Pull-to-refresh repeats the load, and every click is ignored until mData
 * exists.
 */
package com.norriro.rxjava.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.fragment.GoodsFragment;
import com.norriro.rxjava.fragment.IntroductionFragment;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;
import com.norriro.rxjava.util.DialogUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.CartAddPopupWindow;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsActivity extends BaseActivity {

    private GoodsFragment mGoodsFragment;
    private IntroductionFragment mIntroductionFragment;
    /**
     * Null until the first successful load. onClick checks it first, so even back and menu do
     * nothing before data arrives.
     */
    private JSONObject mData;

    @BindView(R.id.radioGroup)
    RadioGroup radioGroup;
    @BindView(R.id.refreshView)
    SwipeRefreshLayout refreshView;
    @BindView(R.id.collectBtn)
    ImageView collectBtn;
    @BindView(R.id.addCartBtn)
    TextView addCartBtn;
    @BindView(R.id.noticeBtn)
    TextView noticeBtn;
    @BindView(R.id.mainView)
    FrameLayout mainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        ButterKnife.bind(this);
        mGoodsFragment = new GoodsFragment();
        mIntroductionFragment = new IntroductionFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both fragments are created once here and reused by the radio group, so switching tabs
        // never loses the instance that init() filled.
        fragmentManager.beginTransaction().replace(R.id.mainView, mGoodsFragment).commitAllowingStateLoss();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.goods:
                        getSupportFragmentManager().beginTransaction().replace(R.id.mainView,mGoodsFragment).commitAllowingStateLoss();
                        break;
                    case R.id.introduction:
                        getSupportFragmentManager().beginTransaction().replace(R.id.mainView,mIntroductionFragment).commitAllowingStateLoss();
                        break;
                }
            }
        });
        loadData();

        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

    }

    @Override
    @OnClick({R.id.backBtn, R.id.menuBtn, R.id.cartBtn, R.id.collectBtn, R.id.addCartBtn, R.id.noticeBtn})
    public void onClick(View v) {
        if(mData != null){
            switch (v.getId()) {
                case R.id.cartBtn:
                    startActivity(new Intent(v.getContext(),CartActivity.class));
                    break;
                case R.id.collectBtn:
                    try {
                        // Collects only when the goods are not collected yet. On success the icon
                        // changes and the click listener is removed, so later taps cannot collect
                        // again.
                        if(!mData.getBoolean("hasCollected")){
                            DialogUtils.collect(this, this, new Long[]{mData.getLong("id")}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    collectBtn.setImageResource(R.mipmap.collected);
                                    collectBtn.setOnClickListener(null);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        ;
                    }
                    break;
                case R.id.addCartBtn:
                    CartAddPopupWindow addPopupWindow = new CartAddPopupWindow(this, mData,this);
                    // The popup receives the whole goods JSON and is anchored at the bottom centre
                    // of the content frame.
                    addPopupWindow.showAtLocation(mainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.noticeBtn:
                    // Reachable only when init() found stock at or below 0, because only then is
                    // this button visible.
                    GoodsService goodsService=HpApi.getInstance().getService(GoodsService.class);
                    try {
                        HpApi.subscribe(this,goodsService.registerStockNotices(mData.getLong("id")),new BaseObserver<JSONObject>() {
                            @Override
                            public void deal(JSONObject jsonObject) {
                                DialogUtils.info(GoodsActivity.this, R.string.operate_success, null, null);
                            }

                            @Override
                            protected Context getContext() {
                                return GoodsActivity.this;
                            }
                        });
                    } catch (JSONException e) {
                        ;
                    }
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }
    }

    /**
     * Needs mData to be set. A missing key aborts the remaining steps: with no "introduction", for
     * example, the goods fragment is filled but the button visibility and collected icon stay as
     * they were.
     */
    private void init(){
        mGoodsFragment.initData(mData);
        try {
            mIntroductionFragment.initData(mData.getJSONObject("introduction"));
            int stock=mData.getInt("stock");
            // A stock of 0 hides add-to-cart and offers the stock notice instead. A stock of 5
            // does the reverse.
            if(stock <= 0){
                addCartBtn.setVisibility(View.GONE);
                noticeBtn.setVisibility(View.VISIBLE);
            } else {
                addCartBtn.setVisibility(View.VISIBLE);
                noticeBtn.setVisibility(View.GONE);
            }
            // Only ever switches the icon to collected; nothing here switches it back.
            if(mData.getBoolean("hasCollected")){
                collectBtn.setImageResource(R.mipmap.collected);
            }
        } catch (JSONException e) {
            ;
        }
    }

    private void loadData(){
        GoodsService goodsService=HpApi.getInstance().getService(GoodsService.class);
        String code=getIntent().getStringExtra("code");
        // A non-blank code takes precedence, and goodsId is used only when no code is given.
        if(StringUtils.isNotBlank(code)){
            HpApi.subscribe(this, goodsService.getGoodsByCode(code),new BaseObserver<JSONObject>() {
                @Override
                protected Context getContext() {
                    return GoodsActivity.this;
                }

                @Override
                protected void deal(JSONObject jsonObject) {
                    mData=jsonObject;
                    init();
                    // Turns off the pull-to-refresh spinner once data has arrived; onComplete
                    // does it after a failure.
                    refreshView.setRefreshing(false);
                }

                @Override
                public void onComplete() {
                    refreshView.setRefreshing(false);
                }
            });
        }else {
            try{
                // A missing or non-numeric goodsId such as "abc" makes Long.valueOf throw, so the
                // user sees a "goods not exist" toast and the activity closes. Exceptions from the
                // subscribe call end up here too.
                Long id=Long.valueOf(getIntent().getStringExtra("goodsId"));
                HpApi.subscribe(this,goodsService.getGoodsById(id),new BaseObserver<JSONObject>() {
                    @Override
                    public void deal(JSONObject jsonObject) {
                        mData= jsonObject;
                        init();
                        refreshView.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        // Stops the spinner here as well, so a refresh does not stay spinning
                        // however the request ends.
                        refreshView.setRefreshing(false);
                    }

                    @Override
                    protected Context getContext() {
                        return GoodsActivity.this;
                    }
                });
            }catch (Exception e){
                Toast.makeText(this, R.string.goods_not_exist, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Uses the default menu layout for this screen's menu button.
     */
    @Override
    protected Integer getMenuLayout() {
        return R.layout.menu_default;
    }
}
