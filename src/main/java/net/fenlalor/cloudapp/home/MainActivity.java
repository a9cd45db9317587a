/*
 * Hosts a bottom navigation bar whose radio buttons switch among six fragments sharing the
 * R.id.center_layout container. onCreate builds only the fragment named by the "defaultFragement"
 * intent extra. onCheckedChanged hides every fragment created so far, then either shows the chosen
 * one or creates it on first visit, so each tab keeps a single instance. The activity observes the
 * BroadcastReceiverForUserInfo singleton from onCreate until onDestroy, and update() toggles the
 * red-dot badges from the counts it receives. Back presses go first to whichever
 * BackHandledFragment last registered through setSelectedFragment.
 */
package net.fenlalor.cloudapp.home;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.square.SquareFragment;
import net.fenlalor.cloudapp.tool.BadgeView;
import net.fenlalor.cloudapp.tool.BroadcastReceiverForUserInfo;
import net.fenlalor.cloudapp.tool.CommonUtils;

/**
 * 底部导航栏的主界面，包含动态、消息等页面
 *
 */
@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements
        RadioGroup.OnCheckedChangeListener, Observer, BackHandledInterface {

    private RadioButton studyRadioBtn = null;
    private RadioButton cloudRadioBtn = null;
    private RadioButton noticeRadioBtn = null;
    private RadioButton momentRadioBtn = null;
    private RadioButton squareRadioBtn = null;
    private RadioButton equipRadioBtn = null;
    private Button noticeBtn = null;
    private Button momentBtn = null;
    private RadioGroup group;
    private StudyFragment mStudyFragment;
    private CloudFragment mCloudFragment;
    private EquipFragement mEquipFragement;
    private NoticeFragment mNoticeFragment;
    private MomentFragment mMomentFragment;
    private SquareFragment mSquareFragment;
    /**
     * Read and cleared by the moment branch of onCheckedChanged; being public static, it can be
     * set without holding a reference to this activity.
     */
    public static Boolean needRefreshMoment = false;
    public static Boolean needRefreshSquare = false;
    public static Boolean needRefresNotice = false;
    private BadgeView noticeBadge = null;
    private BadgeView momentBadge = null;
    /**
     * True right after any tab change and false after a click on the notice button, so only a
     * second click on an already checked notice tab reaches moveItem().
     */
    private boolean flagNotice = true;

    /** 记录当前的Fragment */
    private BackHandledFragment mBackHandledFragment;

    /**
     * Neither calls super nor writes to outState, so no view or fragment state goes into the saved
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        group = (RadioGroup) findViewById(R.id.radiogroup);
        // The listener is attached before the setChecked calls below, so checking the start tab
        // also runs onCheckedChanged. The field is assigned first, so that callback shows the
        // fragment instead of adding a second one.
        group.setOnCheckedChangeListener(this);
        studyRadioBtn = (RadioButton) findViewById(R.id.study);
        cloudRadioBtn = (RadioButton) findViewById(R.id.cloud);
        noticeRadioBtn = (RadioButton) findViewById(R.id.notice);
        squareRadioBtn = (RadioButton) findViewById(R.id.square);
        momentRadioBtn = (RadioButton) findViewById(R.id.moment);
        equipRadioBtn = (RadioButton) findViewById(R.id.equip);
        noticeBtn = (Button) findViewById(R.id.noticeBtn);
        momentBtn = (Button) findViewById(R.id.momentBtn);
        // Both badges are created hidden-state-agnostic here; update() decides when they are
        // visible.
        momentBadge = CommonUtils.getBadgeViewWithoutNum(this, momentBtn);
        noticeBadge = CommonUtils.getBadgeViewWithoutNum(this, noticeBtn);
        // A radio button's click first toggles the check, firing onCheckedChanged, which sets
        // flagNotice true. It then runs this listener, which sets it false. Tapping the notice tab
        // while it is already checked changes nothing, so the flag stays false and the fragment's
        // moveItem() runs.
        noticeRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flagNotice && mNoticeFragment != null) {
                    mNoticeFragment.moveItem();
                }
                flagNotice = false;
            }
        });

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Intent intent = getIntent();
        // The extra both picks the start fragment and is sent as the analytics event id. A value
        // matching none of the six branches commits an empty transaction and leaves no tab
        // checked.
        String val = intent.getStringExtra("defaultFragement");
        MobclickAgent.onEvent(this, val);
        if (val.equals("study")) {
            mStudyFragment = new StudyFragment();
            transaction.add(R.id.center_layout, mStudyFragment);
            studyRadioBtn.setChecked(true);
        } else if (val.equals("cloud")) {
            mCloudFragment = new CloudFragment();
            transaction.add(R.id.center_layout, mCloudFragment);
            cloudRadioBtn.setChecked(true);
        } else if (val.equals("notice")) {
            String fromType = intent.getStringExtra("fromType");
            mNoticeFragment = new NoticeFragment();
            // Only when launched with fromType "shortCut" does the notice fragment receive a
            // showMode of 1 in its arguments; otherwise it gets no arguments.
            if ("shortCut".equals(fromType)) {
                Bundle bundle = new Bundle();
                bundle.putInt("showMode", 1);
                mNoticeFragment.setArguments(bundle);
            }
            transaction.add(R.id.center_layout, mNoticeFragment);
            noticeRadioBtn.setChecked(true);
        } else if (val.equals("square")) {
            mSquareFragment = new SquareFragment();
            transaction.add(R.id.center_layout, mSquareFragment);
            squareRadioBtn.setChecked(true);
        } else if (val.equals("moment")) {
            mMomentFragment = new MomentFragment();
            transaction.add(R.id.center_layout, mMomentFragment);
            momentRadioBtn.setChecked(true);
        } else if (val.equals("equip")) {
            mEquipFragement = new EquipFragement();
            transaction.add(R.id.center_layout, mEquipFragement);
            equipRadioBtn.setChecked(true);
        }
        transaction.commit();
        // Tapping the root layout hides the soft keyboard using that view's window token.
        findViewById(R.id.layoutview).setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.layoutview:
                                InputMethodManager shell = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                shell.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                break;
                        }
                    }
                });
        // 将管理页面加入广播的观察队列
        BroadcastReceiverForUserInfo.getInstance().addObserver(this);
        // Called after addObserver, so any notification this triggers already reaches update().
        BroadcastReceiverForUserInfo.getInstance().refreshData();
    }

    @Override
    protected void onDestroy() {
        // Unregisters because the singleton's observer list would otherwise keep this destroyed
        // activity reachable and keep calling update() on it.
        BroadcastReceiverForUserInfo.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * 更新底部导航栏上的小红点
     */
    @Override
    public void update(Observable observable, Object data) {
        // The map carries two counts. For messageNum 3 and doingNum 0, the notice badge shows and
        // the moment badge hides. A null data object leaves both badges as they were.
        if (data != null) {
            @SuppressWarnings("unchecked")
            Map<String, Integer> info = (Map<String, Integer>) data;
            Integer messageNum = info.get("messageNum");
            Integer doingNum = info.get("doingNum");
            // 显示底图顶上的小红点
            if (messageNum > 0) {
                noticeBadge.show();
            } else {
                noticeBadge.hide();
            }
            if (doingNum > 0) {
                momentBadge.show();
            } else {
                momentBadge.hide();
            }
        }
    }

    /**
     * 导航栏被点击后的回调函数
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Re-arms the notice click logic so the click that selects the notice tab does not also
        // call moveItem().
        flagNotice = true;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Hiding every existing fragment first means that, after the add or show below, only the
        // selected fragment is visible, whichever tab was shown before.
        hideFragments(transaction);
        switch (checkedId) {
            case R.id.moment:
                // When needRefreshMoment is set, an added MomentFragment is removed and a new
                // one is added, and the flag is cleared so later visits reuse it.
                if (mMomentFragment == null || needRefreshMoment) {
                    if (mMomentFragment != null && mMomentFragment.isAdded()) {
                        transaction.remove(mMomentFragment);
                    }
                    mMomentFragment = new MomentFragment();
                    transaction.add(R.id.center_layout, mMomentFragment);
                    setNeedRefreshMoment(false);
                } else {
                    transaction.show(mMomentFragment);
                }
                // Visiting the moment tab hides its badge locally. The notice badge is not touched
                // here and changes only through update().
                momentBadge.hide();
                MobclickAgent.onEvent(this, "moment");
                break;
            case R.id.notice:
                if (mNoticeFragment == null) {
                    mNoticeFragment = new NoticeFragment();
                    transaction.add(R.id.center_layout, mNoticeFragment);
                } else {
                    transaction.show(mNoticeFragment);
                }
                MobclickAgent.onEvent(this, "notice");
                break;
            case R.id.square:
                if (mSquareFragment == null) {
                    mSquareFragment = new SquareFragment();
                    transaction.add(R.id.center_layout, mSquareFragment);
                } else {
                    transaction.show(mSquareFragment);
                }
                MobclickAgent.onEvent(this, "square");
                break;
            case R.id.equip:
                if (mEquipFragement == null) {
                    mEquipFragement = new EquipFragement();
                    transaction.add(R.id.center_layout, mEquipFragement);
                } else {
                    transaction.show(mEquipFragement);
                }
                MobclickAgent.onEvent(this, "equip");
                break;
            case R.id.study:
                if (mStudyFragment == null) {
                    mStudyFragment = new StudyFragment();
                    transaction.add(R.id.center_layout, mStudyFragment);
                } else {
                    transaction.show(mStudyFragment);
                }
                MobclickAgent.onEvent(this, "study");
                break;
            case R.id.cloud:
                if (mCloudFragment == null) {
                    mCloudFragment = new CloudFragment();
                    transaction.add(R.id.center_layout, mCloudFragment);
                } else {
                    transaction.show(mCloudFragment);
                }
                MobclickAgent.onEvent(this, "cloud");
                break;
            default:
                break;
        }
        // Hide, add, remove and show are applied together in this one commit, so no intermediate
        // state is displayed.
        transaction.commit();
    }

    /**
     * Null fields belong to tabs never opened and have nothing in the container to hide.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (mCloudFragment != null) {
            transaction.hide(mCloudFragment);
        }
        if (mStudyFragment != null) {
            transaction.hide(mStudyFragment);
        }
        if (mEquipFragement != null) {
            transaction.hide(mEquipFragement);
        }
        if (mMomentFragment != null) {
            transaction.hide(mMomentFragment);
        }
        if (mNoticeFragment != null) {
            transaction.hide(mNoticeFragment);
        }
        if (mSquareFragment != null) {
            transaction.hide(mSquareFragment);
        }
    }

    /**
     * Runs the network request on the calling thread. Any failure in connecting, reading or
     * decoding is caught and printed, so the caller gets null rather than an exception. The 6000
     * ms limit applies to connecting only, not to reading.
     */
    public static Bitmap getImage(String url) throws Exception {
        URL myFileURL;
        Bitmap bitmap = null;
        try {
            myFileURL = new URL(url);
            // 获得连接
            HttpURLConnection conn = (HttpURLConnection) myFileURL
                    .openConnection();
            // 设置超时时间为6000毫秒
            conn.setConnectTimeout(6000);
            // 连接设置获得数据流
            conn.setDoInput(true);
            // 不使用缓存
            conn.setUseCaches(false);
            // 得到数据流
            InputStream is = conn.getInputStream();
            // 解析得到图片
            bitmap = BitmapFactory.decodeStream(is);
            // 关闭数据流
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Writes the shared static flag. The moment branch passes false after rebuilding the fragment,
     * so later visits reuse it.
     */
    public static void setNeedRefreshMoment(boolean needRefreshMoment) {
        MainActivity.needRefreshMoment = needRefreshMoment;
    }

    // -------------------------------------BackHandledFragment
    // Begin----------------------------------------------
    @Override
    public void onBackPressed() {
        // The registered fragment gets the first chance. If its onBackPressed returns true, the
        // press is consumed. Otherwise, with an empty back stack the default behaviour runs, and
        // with one entry or more, only the top entry is popped.
        if (mBackHandledFragment == null
                || !mBackHandledFragment.onBackPressed()) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Fragments register themselves here. The last one to call wins, and passing null restores the
     * default back handling.
     */
    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.mBackHandledFragment = selectedFragment;
    }
    // -------------------------------------BackHandledFragment
    // End----------------------------------------------

}
