/*
 * Shows the app name and the installed version on an about screen, and closes the screen with a
 * back button. onCreate inflates the layout, fills both text views and wires the button. Every
 * view lookup is null-checked, so a layout without one of these ids simply leaves that part out.
 */
package tw.com.renberio.mebookv3;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

/**
 * The "About" screen of the drawer menu: the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView nameView = (TextView) findViewById(R.id.textview_about_app_name);
        if (null != nameView)
            nameView.setText(R.string.app_name);

        TextView versionView = (TextView) findViewById(R.id.textview_about_version);
        if (null != versionView)
            versionView.setText(getString(R.string.about_version_format, getVersionName()));

        Button backButton = (Button) findViewById(R.id.btn_about_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /** The installed version name; "" when the package can't be read. */
    private String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return (null != info.versionName) ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
