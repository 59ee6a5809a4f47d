package com.pritebex.baba;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A Promise and a Callback as JS would hold them: each records what it receives, as text. */
public class Results implements Promise, Callback {
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void resolve(Object value) {
        received.add("resolve " + value);
    }

    @Override
    public void reject(String code, String message) {
        received.add("reject " + code + " " + message);
    }

    @Override
    public void reject(String message) {
        received.add("reject " + message);
    }

    @Override
    public void invoke(Object... args) {
        received.add(Arrays.toString(args));
    }
}
