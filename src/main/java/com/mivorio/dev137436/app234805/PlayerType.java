package com.mivorio.dev137436.app234805;

/** The kind of player a screen drives. */
public enum PlayerType {
    STREAM
}
