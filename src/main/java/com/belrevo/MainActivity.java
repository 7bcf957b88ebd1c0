package com.belrevo;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
