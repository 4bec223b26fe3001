package com.welbebex.android.qbook.misc;

// Posted through the app event bus when the recording timer runs out.
public class Placeholder
{
}
