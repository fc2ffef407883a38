/*
 * Reuses YogiUserRegActivity unchanged under its own activity class for the rewards page.
 */
package com.valnotro.user;

public class ChildWorldWebViewActivity extends YogiUserRegActivity {
	
}
