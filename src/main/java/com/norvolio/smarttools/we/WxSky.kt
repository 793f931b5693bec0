package com.norvolio.smarttools.we

/** Sky condition category. */
enum class WxSky { CLEAR, PARTLY, CLOUD, FOG, DRIZZLE, RAIN, SNOW, THUNDER }
