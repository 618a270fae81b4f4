// Stand-in for AppLovin MAX (the served SDK cannot fill ads here): what initialisation hands on.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
