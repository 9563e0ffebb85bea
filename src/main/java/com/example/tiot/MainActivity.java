/*
 * Home screen whose three layout-bound click handlers each open one screen: the local network
 * scanner, the internet portal view or the direct connection screen.
 */
package com.example.tiot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

    }

    /**
     * The layout binds this handler by name, so it must stay public and take a single View.
     */
    public void onLocalNetworkClick(View view) {
        navigateToActivity(NetworkScannerActivity.class);
    }

    public void onInternetClick(View view) {
        navigateToActivity(InternetWebView.class);
    }

    public void onDirectConnectionClick(View view) {
        navigateToActivity(DirectConnectionActivity.class);
    }

    private void navigateToActivity(Class<?> activityClass) {
        // Builds a new explicit Intent for each click.
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
    }
}
