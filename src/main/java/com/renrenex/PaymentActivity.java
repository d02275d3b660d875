/*
 * Declares an empty activity with only AppCompatActivity's default behavior.
 */
package com.renrenex;

import android.support.v7.app.AppCompatActivity;

public class PaymentActivity extends AppCompatActivity {
}
