package com.valvotix.location;

/**
 * Resource id constants for mipmaps; the values run in sequence from one base.
 */
public final class MipmapIds {

    public static final int error = 2131623936;

    public static final int ic_action_end_call = 2131623937;

    public static final int ic_chat_msg_send = 2131623938;

    public static final int ic_chatbubble = 2131623939;

    public static final int ic_everyone = 2131623940;

    public static final int ic_launcher = 2131623941;

    public static final int ic_launcher_round = 2131623942;

    public static final int success = 2131623943;
}
