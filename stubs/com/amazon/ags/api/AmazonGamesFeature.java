// Stand-in for Amazon GameCircle's feature list: the services a game asks for at initialize.
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Whispersync, Achievements
}
