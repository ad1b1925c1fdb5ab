/*
 * Launcher activity that inflates the main layout and hands its T4View and loader panel to the
 * base class, which drives them.
 */
package com.dorreren.bsg;

import android.os.Bundle;

import com.dorreren.intellitrailer.BD23Encryption;
import com.dorreren.intellitrailer.MainActivityBase;
import com.dorreren.intellitrailer.T4View;

public class MainActivity extends MainActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println(BD23Encryption.Encrypt("My aviaries are typical of the period and very well maintained!"));

        setContentView(R.layout.activity_main);

        // view and loader must be set here, before the base onStart calls SetUri and Deserialize
        // on view.
        view = findViewById(R.id.t4);
        loader = findViewById(R.id.pnlLoader);
    }

    @Override
    public void onResume(){
        super.onResume();

        view = findViewById(R.id.t4);
        loader = findViewById(R.id.pnlLoader);
    }

}
