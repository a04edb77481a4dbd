package com.ralneria.takteriong.insurance.xxmix;

/** How tracks are played: the app streams them through AudioService. */
enum PlayerType {
    STREAM
}
