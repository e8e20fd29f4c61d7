package bd.gov.brta.dlchecker.activities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bd.gov.brta.dlchecker.R;

/**
 * Base of the scanner screens. Their layouts bring their own toolbar.
 */
public class BaseScannerActivity extends AppCompatActivity {

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
