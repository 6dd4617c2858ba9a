/*
 * Reads a ferry ticket from a keyed payload through ServiceSaveProtocol and AccountJson. The
 * constructor throws unless every field, range and source-to-dock pairing checks out and exactly
 * two distinct destinations are listed. matches then compares the parsed ticket with the live
 * session, receipt head and current counters.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/// Ferry ticket. It checks the source dock and the exact two available
/// destinations before the Android scene can be shown.
final class AndroidFerryTicket {
    final long token;
    final long generation;
    final long frame;
    final long credentialRevision;
    final long regionRevision;
    final String account;
    final String profile;
    final String rom;
    final String lineage;
    final String dock;
    final AccountProtocol.Region source;
    final List<AccountProtocol.Region> destinations;

    AndroidFerryTicket(byte[] payload) throws IOException {
        Map<String, Object> document = ServiceSaveProtocol.object(payload, 8192);
        ServiceSaveProtocol.keys(document, "schema", "ticket", "generation", "frame",
                "account", "profile", "rom", "lineage", "credential_revision", "region_revision",
                "source", "dock", "destinations");
        // schema must be exactly 1; ticket, generation, frame and region_revision start at 1,
        // while credential_revision may be 0.
        ServiceSaveProtocol.number(document, "schema", 1, 1);
        token = ServiceSaveProtocol.number(document, "ticket", 1, Long.MAX_VALUE);
        generation = ServiceSaveProtocol.number(document, "generation", 1, Long.MAX_VALUE);
        frame = ServiceSaveProtocol.number(document, "frame", 1, Long.MAX_VALUE);
        credentialRevision = ServiceSaveProtocol.number(document,
                "credential_revision", 0, Long.MAX_VALUE);
        regionRevision = ServiceSaveProtocol.number(document, "region_revision", 1, Long.MAX_VALUE);
        account = AccountJson.string(document, "account");
        profile = AccountJson.string(document, "profile");
        // Both the account and the profile must pass AccountProtocol.identifier.
        AccountProtocol.require(AccountProtocol.identifier(account) && AccountProtocol.identifier(profile));
        rom = ServiceSaveProtocol.hex(document, "rom", 40);
        lineage = ServiceSaveProtocol.hex(document, "lineage", 8);
        dock = AccountJson.string(document, "dock");
        source = AccountProtocol.Region.read(AccountJson.string(document, "source"));
        // The source region's rom must equal the ticket's rom.
        AccountProtocol.require(source.rom.equals(rom));
        // Each source region is paired with its allowed docks; HOENN and HOENN_INCLEMENT accept
        // either of two docks, while the other four accept exactly one.
        AccountProtocol.require(source == AccountProtocol.Region.KANTO && dock.equals("vermilion")
                || source == AccountProtocol.Region.JOHTO && dock.equals("olivine")
                || source == AccountProtocol.Region.HOENN && (dock.equals("slateport") || dock.equals("lilycove"))
                || source == AccountProtocol.Region.KANTO_RADICAL && dock.equals("vermilion")
                || source == AccountProtocol.Region.JOHTO_REDUX && dock.equals("olivine")
                || source == AccountProtocol.Region.HOENN_INCLEMENT && (dock.equals("slateport") || dock.equals("lilycove")));

        ArrayList<AccountProtocol.Region> values = new ArrayList<>();
        // destinations must be a list of strings, each naming a region that is not the source, has
        // the same test() value as the source and is not already listed.
        AccountProtocol.require(document.get("destinations") instanceof List);
        for (Object item : (List<?>) document.get("destinations")) {
            AccountProtocol.require(item instanceof String);
            AccountProtocol.Region destination = AccountProtocol.Region.read((String) item);
            AccountProtocol.require(destination != source
                    && destination.test() == source.test() && !values.contains(destination));
            values.add(destination);
        }
        // Checked after the loop, so a list of one or three otherwise valid regions still fails.
        AccountProtocol.require(values.size() == 2);
        destinations = Collections.unmodifiableList(values);
    }

    /**
     * Reports the source region's test() value.
     */
    boolean region() { return source.test(); }

    /**
     * True only when the joined session is valid at the current time, a receipt head exists with
     * the same rom and lineage, generation and credential revision equal the values passed in, and
     * the region revision, account, profile id and region equal those of the login and joined
     * profile.
     */
    boolean matches(AccountProtocol.Joined joined, AccountProtocol.Login login,
                    ServiceSaveProtocol.Receipt head, long currentGeneration,
                    long currentCredential) throws IOException {
        return joined.valid(login, AccountTransport.now())
                && head != null
                && head.rom.equals(rom) && head.lineage.equals(lineage)
                && generation == currentGeneration
                && credentialRevision == currentCredential
                && regionRevision == joined.profile.regionRevision
                && account.equals(login.account) && profile.equals(joined.profile.id)
                && source == joined.profile.region;
    }
}
