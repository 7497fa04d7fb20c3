/*
 * A static help screen: the help pages sit in its layout resource, and the code only wires the
 * back button to finish.
 */
package tw.com.renberio.mebookv3;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

/**
 * How to use the reader: the reading help pages (read_pi_01 to read_pi_04) one below the other.
 */
public class ReadingHelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_help);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
