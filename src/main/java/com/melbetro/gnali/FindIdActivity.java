/*
 * A screen that behaves exactly as WebPageActivity, adding no fields, methods or overrides.
 */
package com.melbetro.gnali;

public class FindIdActivity extends WebPageActivity {
}
