package de.oblelia.webpat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

// Tiene traccia dei codici di trust confermati con successo.
public class TrustManager {

    // Codici di verifica già confermati in passato (per evitare doppie conferme).
    // Tenuti solo in memoria: persi al riavvio del server.
    private final Set<String> confirmedCodes = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * -1 until the first confirmation.
     */
    private volatile long lastConfirmedAt = -1;

    // Segna il codice come già usato.
    public void markConfirmed(String code) {
        // Codes are compared exactly, so any difference in case makes a distinct code.
        confirmedCodes.add(code);
        lastConfirmedAt = System.currentTimeMillis();
    }

    // True se questo codice di verifica è già stato confermato in precedenza (per questo server).
    public boolean wasAlreadyConfirmed(String code) {
        return confirmedCodes.contains(code);
    }

    public int confirmedCount() {
        return confirmedCodes.size();
    }

    public long lastConfirmedAt() {
        return lastConfirmedAt;
    }
}
