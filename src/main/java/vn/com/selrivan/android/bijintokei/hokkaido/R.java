package vn.com.selrivan.android.bijintokei.hokkaido;

public final class R {

  public static final class attr {

    public static final int adSize=0x7f010000;

    public static final int adUnitId=0x7f010001;
  }

  public static final class color {

    public static final int first_time_UCLA_color=0x7f060001;

    public static final int first_time_background_color=0x7f060000;

    public static final int main_backgroud_color=0x7f060003;

    public static final int time_label_color=0x7f060002;
  }

  public static final class drawable {

    public static final int background=0x7f020000;

    public static final int close_button=0x7f020001;

    public static final int close_google_adsense_button=0x7f020002;

    public static final int icon=0x7f020003;

    public static final int menu_bar=0x7f020004;

    public static final int nowloading=0x7f020005;

    public static final int save_button=0x7f020006;
  }

  public static final class id {

    public static final int BANNER=0x7f040000;

    public static final int IAB_BANNER=0x7f040002;

    public static final int IAB_LEADERBOARD=0x7f040003;

    public static final int IAB_MRECT=0x7f040001;

    public static final int admob=0x7f040008;

    public static final int bindBtn=0x7f040010;

    public static final int btnCancel=0x7f040006;

    public static final int btnClose=0x7f04000f;

    public static final int btnOK=0x7f040005;

    public static final int btnSave=0x7f04000d;

    public static final int imgMenuBar=0x7f04000c;

    public static final int imgView=0x7f04000a;

    public static final int layoutBitmapRegion=0x7f040009;

    public static final int layoutMain=0x7f040007;

    public static final int layoutMenuBar=0x7f04000b;

    public static final int txtCurrentTime=0x7f04000e;

    public static final int txtUCLA=0x7f040004;

    public static final int unbindBtn=0x7f040011;
  }

  public static final class layout {

    public static final int first_time=0x7f030000;

    public static final int main=0x7f030001;

    public static final int splash_screen=0x7f030002;

    public static final int test_activity=0x7f030003;
  }

  public static final class string {

    public static final int Cancel=0x7f050009;

    public static final int Ok=0x7f050008;

    public static final int UCLA=0x7f050007;

    public static final int admob_client_id=0x7f05000e;

    public static final int adsense_client_id=0x7f05000d;

    public static final int app_name=0x7f05000b;

    public static final int btimage_download_url=0x7f050000;

    public static final int btimage_download_url_auth=0x7f050001;

    public static final int btimage_download_url_auth_host=0x7f050002;

    public static final int btimage_download_url_auth_password=0x7f050005;

    public static final int btimage_download_url_auth_port=0x7f050003;

    public static final int btimage_download_url_auth_user=0x7f050004;

    public static final int btimage_minutes_to_be_cached=0x7f050006;

    public static final int company_name=0x7f05000c;

    public static final int hello=0x7f05000a;
  }

  public static final class styleable {

    public static final int[] com_google_ads_AdView={ 0x7f010000, 0x7f010001 };

    public static final int com_google_ads_AdView_adSize=0;

    public static final int com_google_ads_AdView_adUnitId=1;
  }
}
