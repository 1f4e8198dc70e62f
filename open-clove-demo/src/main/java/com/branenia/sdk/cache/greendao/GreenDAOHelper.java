/*
 * Picks a cache helper by model class. Room gets a new RoomHelper on each call, and any other
 * class throws IllegalStateException.
 */
package com.branenia.sdk.cache.greendao;

import com.branenia.sdk.open_clove_demo.models.Room;

final class GreenDAOHelper {

    public static IGreenDAOHelper getInstance(Class<?> cls) {
        
        if (cls == Room.class)
            return new RoomHelper();
        
        throw new IllegalStateException("Unknown class");
    }
}
