/*
 * Defines the string keys and integer event codes that game messages share, plus one process-wide
 * flag. All members are static, so callers use them without creating an instance.
 */
package com.brivanix.kuaiya.game.common;

public class DmGameCommon {

    public static final String KEY_EVENT = "event";

    public static final String KEY_GAME = "game";

    /**
     * Each event code is a distinct odd value, stepping by two from 0x01 up to 0x15, so any two
     * events can be told apart by their code alone.
     */
    public static final int EVENT_SERVER_REQUEST = 0x01;

    public static final int EVENT_CLIENT_RESPONSE_ACCEPT = 0x03;
    public static final int EVENT_CLIENT_RESPONSE_START = 0x05;
    public static final int EVENT_CLIENT_RESPONSE_REJECT = 0x07;
    public static final int EVENT_CLIENT_RESPONSE_IGNORE = 0x09;
    public static final int EVENT_CLIENT_RESPONSE_INGAME = 0x0B;

    public static final int EVENT_SEND_SCORE = 0x0D;
    public static final int EVENT_RESP_SCORE = 0x0F;

    public static final int EVENT_BALL_MESSAGE = 0x11;

    public static final int EVENT_SEND_EXIT = 0x13;

    public static final int EVENT_SEND_REPLAY = 0x15;

    public static final String KEY_DISPLAY_NAME = "displayName";
    public static final String KEY_NETWORK_ADDRESS = "networkAddress";

    public static final String KEY_MY_SCORE = "myScore";
    public static final String KEY_OTHER_SCORE = "otherScore";

    /**
     * The flag is static and mutable, so every user of the class in the process reads and writes
     * the same value. It starts false, and nothing in this class changes it.
     */
    public static boolean isWaitingUserInput = false;

}
