/*
 * A test's view of the stream servers (NmdBoxLiving entries) a stand-in box holds: servers the
 * box already has when it comes online, and read-only copies of what the app's addServer /
 * setServer / delServer / enableServer (answered in ShadowStreamJNI) left on it.
 */
package com.lanlefen.streamsdk.jni;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.List;

@DoNotInstrument
public final class StandInServers {

    /** A copy of one server entry as the box stores it. */
    @DoNotInstrument
    public static final class Server {
        public final int id, type, auth, netMode, isUsed;
        public final String url, key, user, passwd, token, name, eventData;

        Server(StandInBox.Living l) {
            id = l.id;
            type = l.type;
            auth = l.auth;
            netMode = l.netMode;
            isUsed = l.isUsed;
            url = l.url;
            key = l.key;
            user = l.user;
            passwd = l.passwd;
            token = l.token;
            name = l.name;
            eventData = l.eventData;
        }
    }

    private StandInServers() {
    }

    /** The box already holds this server (type, url, key, token, name); its id is returned. */
    public static int add(StandInBox box, int type, String url, String key, String token, String name) {
        synchronized (ShadowStreamJNI.LOCK) {
            StandInBox.Living l = new StandInBox.Living();
            l.id = box.nextLivingId++;
            l.type = type;
            l.url = url;
            l.key = key;
            l.token = token;
            l.name = name;
            box.livings.add(l);
            return l.id;
        }
    }

    /** The box's servers, in its order. */
    public static List<Server> of(StandInBox box) {
        synchronized (ShadowStreamJNI.LOCK) {
            List<Server> list = new ArrayList<>();
            for (StandInBox.Living l : box.livings) {
                list.add(new Server(l));
            }
            return list;
        }
    }

    /** The server named name, or null. */
    public static Server named(StandInBox box, String name) {
        for (Server s : of(box)) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }
}
