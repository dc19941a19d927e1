/*
 * Answers the two equalizer parameter queries that list presets and passes every other query to
 * Robolectric's default. The first int of param is the parameter id. The count query gets 3 as a
 * native-order short, and the name query gets the name at the index in the second int, ending in a
 * NUL byte.
 */
package com.caldarel.playerpro;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Stand-in for a device's equalizer (test code): Robolectric's offers no presets, this one offers
 * three by name.
 */
@Implements(Equalizer.class)
public class PresetEqualizer extends ShadowEqualizer {
    static final String[] NAMES = {"Normal", "Rock", "Jazz"};

    @Override protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
        if (p.getInt(0) == Equalizer.PARAM_GET_NUM_OF_PRESETS)
            return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(0, (short) NAMES.length));
        if (p.getInt(0) == Equalizer.PARAM_GET_PRESET_NAME) return Optional.of(ByteBuffer.wrap((NAMES[p.getInt(4)] + "\0").getBytes()));
        return super.getDefaultParameter(param);
    }
}
