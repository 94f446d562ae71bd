package com.example.zuizhongban.voice

/** Routes of the voice pack overlay's NavHost. */
object VoicePackRoutes {
    const val VOICE_PACK_LIST = "voice_pack_list"
    /** The detail route is "$VOICE_PACK_DETAIL_PREFIX/{packName}". */
    const val VOICE_PACK_DETAIL_PREFIX = "voice_pack_detail"
    const val FAVORITES = "favorites"
    const val FAVORITES_V2 = "favorites_v2"
}
