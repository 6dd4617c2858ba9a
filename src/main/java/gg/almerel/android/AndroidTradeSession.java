/*
 * Coordinates one native trade presentation at a time as a synchronized state machine: open or
 * incomingPreparation binds a Scope, peer and presentation token, user actions move the Page and
 * hand Commands to Ports.execute, and completed folds each returned Update back in through apply.
 * Most entry points first call current(), which clears the session once Ports.currentScope() no
 * longer equals the bound scope. Two counters guard against staleness: actionRevision goes into
 * ActionStamp so taps from an older View are refused, and revision goes into PollTicket so a
 * polled Update lands only if nothing changed since the ticket was taken. Each dispatching action
 * requires that no Command is pending, and a shared intent flag lets running port work see that
 * the user has left. The nested value classes validate identifiers, digests and labels when
 * constructed.
 */
package gg.almerel.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Thread-safe coordinator for the exclusive native trade presentation. */
final class AndroidTradeSession {
  /**
   * Defaults to a local player outside nuzlocke mode, so canTrade then depends only on the peer.
   */
  AndroidTradeSession(Ports p, Clock c, Changed n) { this(p, c, n, false); }
  AndroidTradeSession(Ports p, Clock c, Changed n, boolean nuzlocke) {
    // All three collaborators are required, so a null fails here rather than at first use.
    ports = Objects.requireNonNull(p); clock = Objects.requireNonNull(c); changed = Objects.requireNonNull(n);
    localNuzlocke = nuzlocke;
  }

  /**
   * Each constant carries the user-facing text that apply and completed copy into the session
   * message when a recovery or empty-party result arrives.
   */
  enum Failure {
    EMPTY_PARTY("Choose your starter Pokémon before trading."),
    NOT_READY("Finish the current dialogue or battle, then try trading again."),
    CHANGED("The game or selected Pokémon changed. Retry to check the saved progress."),
    CONNECTION("Reconnect to check the saved trade progress."),
    RECOVERY("Check saved trade progress before continuing.");
    final String message; Failure(String m) { message = m; }
  }

  /**
   * The page decides which View flags can be true; CLOSED means no bound scope, and CLOSING means
   * exit is waiting for a settlement command to return.
   */
  enum Page { CLOSED, INTERACTION, CARD, SAVING, PICKER, PREPARING, REQUEST,
      RECOVERY, EMPTY_PARTY, COMPLETE, EVOLUTION_MOVE, CLOSING, TRANSLATION_REVIEW }
  enum Direction { INCOMING, OUTGOING }

  /** Opaque view token; equality covers the session state the view was rendered from. */
  static final class ActionStamp {
    /**
     * Copied from the session at render time; peer, picker and request are reduced to their
     * identifying strings, so equality does not depend on object identity.
     */
    private final Object owner; private final Scope scope; private final String presentation;
    private final String peer; private final String picker; private final String request;
    private final Page page; private final long revision;
    private ActionStamp(AndroidTradeSession s) {
      owner = s.actionOwner; scope = s.scope; presentation = s.presentation;
      peer = s.peer == null ? null : s.peer.id; picker = s.picker == null ? null : s.picker.snapshot;
      request = s.request == null ? null : s.request.id; page = s.page; revision = s.actionRevision;
    }
    /**
     * Ignores page, picker, request and revision, so it tells whether two stamps belong to the
     * same opened trade even after the session moved on, for example a picker stamp and a later
     * request-page stamp of one presentation.
     */
    boolean samePresentation(ActionStamp s) { return s != null && owner == s.owner
        && Objects.equals(scope, s.scope) && Objects.equals(presentation, s.presentation)
        && Objects.equals(peer, s.peer); }
    /**
     * Revision is actionRevision, which every notifyChanged bumps, so two stamps are equal only if
     * no visible change happened between them: a View rendered at revision 7 stops matching once a
     * selection moves it to 8.
     */
    @Override public boolean equals(Object o) { return o instanceof ActionStamp && owner == ((ActionStamp)o).owner
        && revision == ((ActionStamp)o).revision
        && page == ((ActionStamp)o).page && Objects.equals(scope, ((ActionStamp)o).scope)
        && Objects.equals(presentation, ((ActionStamp)o).presentation)
        && Objects.equals(peer, ((ActionStamp)o).peer) && Objects.equals(picker, ((ActionStamp)o).picker)
        && Objects.equals(request, ((ActionStamp)o).request); }
    @Override public int hashCode() { return Objects.hash(owner, scope, presentation, peer, picker, request,
        page, revision); }
  }

  /** Externally owned generation tuple; equality gates every adapter result. */
  static final class Scope {
    final String account; final String profile; final String rom; final String campaign;
    final String credentialBinding; final long credentialRevision, regionRevision, generation, connection;
    Scope(String a, String p, String r, String g, String binding, long credentialSeal, long regionSeal,
        long gen, long conn) {
      // id and hash check the strings, so rom must be exactly 40 lowercase hex characters and
      // credentialBinding 64.
      account = id(a); profile = id(p); rom = hash(r, 40); campaign = id(g);
      credentialBinding = hash(binding, 64);
      // Both seals may be zero, but generation and connection must be at least 1; anything else
      // rejects the scope.
      if (credentialSeal < 0L || regionSeal < 0L || gen <= 0 || conn <= 0) throw new IllegalArgumentException("Invalid trade scope");
      credentialRevision = credentialSeal; regionRevision = regionSeal;
      generation = gen; connection = conn;
    }
    /**
     * Every field is compared, so a new connection number alone makes ensureCurrent drop a session
     * bound to the old scope.
     */
    @Override public boolean equals(Object o) { if (!(o instanceof Scope)) return false;
      Scope x = (Scope) o; return account.equals(x.account) && profile.equals(x.profile)
          && rom.equals(x.rom) && campaign.equals(x.campaign)
          && credentialBinding.equals(x.credentialBinding)
          && credentialRevision == x.credentialRevision
          && regionRevision == x.regionRevision
          && generation == x.generation && connection == x.connection; }
    @Override public int hashCode() { return Objects.hash(account, profile, rom, campaign,
        credentialBinding, credentialRevision, regionRevision, generation, connection); }
  }

  /** Fully resolved roster display. */
  static final class Pokemon {
    final String reference; final String digest; final String name; final int slot, level; final boolean selectable;
    final String detail;
    Pokemon(String r, int s, String h, String n, int l, boolean ok) { this(r, s, h, n, l, ok, null); }
    Pokemon(String r, int s, String h, String n, int l, boolean ok, String d) {
      // The optional detail may hold newlines but no other control characters and at most 2048
      // characters; it is checked before any field is set.
      if (d != null && (d.length() > 2_048 || d.codePoints().anyMatch(c -> Character.isISOControl(c) && c != '\n'))) throw new IllegalArgumentException("Invalid party detail");
      detail = d; reference = id(r); digest = hash(h, 64); name = label(n); slot = s; level = l; selectable = ok;
      // Slot indexes a six-member party from 0 to 5 and level runs 1 to 100; party() additionally
      // requires slots to be distinct.
      if (slot < 0 || slot > 5 || level < 1 || level > 100) throw new IllegalArgumentException("Invalid party display");
    }
  }

  /** Immutable validated move prompt. */
  static final class EvolutionMove {
    final int move; final String name; final List<String> currentMoves; final List<Boolean> replaceable;
    EvolutionMove(int m, String n, List<String> moves, List<Boolean> replace) {
      // Requires exactly four current moves with one replaceable flag each, matching
      // chooseEvolutionMove's slot range 0 to 3; move numbers outside 1 to 354 are refused.
      if (m < 1 || m > 354 || moves == null || replace == null || moves.size() != 4
          || replace.size() != 4) throw new IllegalArgumentException("Invalid move prompt");
      move = m; name = label(n); List<String> out = new ArrayList<>();
      for (String move : moves) out.add(label(move));
      // Null flags are rejected here, so chooseEvolutionMove can unbox replaceable.get(slot)
      // without a check.
      for (Boolean v : replace) Objects.requireNonNull(v);
      currentMoves = Collections.unmodifiableList(out);
      // Both lists are built fresh and wrapped read-only, so later changes to the caller's lists
      // do not reach the prompt.
      replaceable = Collections.unmodifiableList(new ArrayList<>(replace));
    }
  }

  /** Translation prompt shown before a request is sent. */
  static final class TranslationReview {
    final Pokemon give, receive; final String arrivesAs; final List<String> notes;
    TranslationReview(Pokemon give, Pokemon receive, String arrivesAs, List<String> notes) {
      // At most 17 notes of up to 600 characters each, with no control characters at all, not even
      // the newline that Pokemon.detail allows.
      if (notes == null || notes.size() > 17 || notes.stream().anyMatch(n -> n == null
          || n.length() > 600 || n.codePoints().anyMatch(Character::isISOControl)))
        throw new IllegalArgumentException("Invalid translation notes");
      this.give = Objects.requireNonNull(give); this.receive = Objects.requireNonNull(receive);
      // arrivesAs is optional; when present it must pass label.
      this.arrivesAs = arrivesAs == null ? null : label(arrivesAs);
      this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
    }
  }

  static final class Picker {
    final String snapshot; final Peer peer; final List<Pokemon> own, remote;
    /**
     * party() caps each side at six members, refuses nulls and duplicate references or slots, and
     * stores a read-only copy.
     */
    Picker(String s, Peer p, List<Pokemon> mine, List<Pokemon> theirs) { snapshot = id(s);
      peer = Objects.requireNonNull(p); own = party(mine); remote = party(theirs); }
  }

  /** Immutable incoming invitation/outgoing waiting model. */
  static final class Request {
    final String id; final Peer peer; final Direction direction; final Pokemon offered, requested; final long expiresAt;
    final List<String> notes;
    Request(String i, Peer p, Direction d, Pokemon offer, Pokemon want, long expiry) {
      this(i, p, d, offer, want, expiry, Collections.emptyList());
    }
    Request(String i, Peer p, Direction d, Pokemon offer, Pokemon want, long expiry, List<String> translationNotes) {
      // Applies the same note limits as TranslationReview; the shorter constructor passes an empty
      // list.
      if (translationNotes.size() > 17 || translationNotes.stream().anyMatch(n -> n.length() > 600
          || n.codePoints().anyMatch(Character::isISOControl)))
        throw new IllegalArgumentException("Invalid translation notes");
      notes = Collections.unmodifiableList(new ArrayList<>(translationNotes));
      id = id(i); peer = Objects.requireNonNull(p); direction = Objects.requireNonNull(d);
      offered = Objects.requireNonNull(offer); requested = Objects.requireNonNull(want); expiresAt = expiry;
      // The expiry must be positive; View.canAccept and requestExpired compare it against
      // clock.millis().
      if (expiry <= 0) throw new IllegalArgumentException("Invalid invitation expiry");
    }
  }

  /**
   * Built only through its static factories, each of which fills the payload its kind needs, so
   * apply can read picker for PICKER and request for REQUEST without null checks.
   */
  static final class Update {
    enum Kind { PICKER, REQUEST, RECOVERY, RELEASED, COMPLETE }
    final Scope scope; final String presentation; final Kind kind; final Picker picker; final Request request; final Failure failure;
    final String completionMessage;
    private Update(Scope s, String p, Kind k, Picker pick, Request req, Failure f) {
      this(s, p, k, pick, req, f, null);
    }
    private Update(Scope s, String p, Kind k, Picker pick, Request req, Failure f, String message) {
      scope = Objects.requireNonNull(s); presentation = id(p); kind = k; picker = pick; request = req; failure = f;
      completionMessage = message;
    }
    static Update picker(Scope s, String p, Picker v) { return new Update(s, p, Kind.PICKER, Objects.requireNonNull(v), null, null); }
    static Update request(Scope s, String p, Request v) { return new Update(s, p, Kind.REQUEST, null, Objects.requireNonNull(v), null); }
    static Update recovery(Scope s, String p, Failure f) { return new Update(s, p, Kind.RECOVERY, null, null, Objects.requireNonNull(f)); }
    /**
     * Uses Kind.RECOVERY with Failure.CHANGED, but apply shows the completionMessage instead; a
     * reason of "no room" yields "Trade not possible: no room." on the RECOVERY page.
     */
    static Update refused(Scope s, String p, String reason) { return new Update(s, p, Kind.RECOVERY, null, null,
        Failure.CHANGED, "Trade not possible: " + reason + "."); }
    static Update released(Scope s, String p) { return new Update(s, p, Kind.RELEASED, null, null, null); }
    /**
     * The text becomes the COMPLETE page message in apply; both names must pass label.
     */
    static Update completedEvolution(Scope s, String p, String from, String to) { return new Update(s, p, Kind.COMPLETE, null, null,
        null, label(from) + " evolved into " + label(to) + "!\nTrade saved and synchronized."); }
  }

  /**
   * currentScope is read on nearly every call to detect a changed game, execute runs a Command and
   * reports through the Completion, and retire is told when invalidate abandons a presentation.
   */
  interface Ports { Scope currentScope(); void execute(Command command, Completion completion); void retire(Scope scope, String presentation); }
  interface Completion { void complete(Update update); }
  /**
   * choose receives null to keep the current moves or a slot from 0 to 3 to replace; cancel is
   * called when the session exits or is cleared.
   */
  interface MoveChoiceCompletion { void choose(Integer replacedSlot); void cancel(); }
  interface ReviewCompletion { void send(); void cancel(); }
  interface Clock { long millis(); }
  interface Changed { void changed(); }
  /**
   * DECLINE, CANCEL_REQUEST and CANCEL_UNSENT also serve as the exit settlements chosen by
   * settleExit.
   */
  enum Operation { LOCAL_SAVE, ASK, ACCEPT, DECLINE, CANCEL_REQUEST, CANCEL_UNSENT, RECOVER }
  /**
   * actionOwner ties stamps to this session instance; actionRevision advances with every
   * notifyChanged and is copied into each ActionStamp.
   */
  private final Object actionOwner = new Object(); private long actionRevision;

  /** Operation handed to the ports, carrying the intent flag of its presentation. */
  static final class Command {
    final Operation operation; final Scope scope; final String presentation;
    final Peer peer; final Selection selection; final Request request;
    /**
     * Shared with the session rather than copied, so exit or hideForSocial setting it false is
     * seen by ports still running this command; begin and a fresh picker in apply install a new
     * flag, leaving older commands on the old one.
     */
    private final AtomicBoolean intent;
    private Command(Operation o, Scope s, String p, Peer peer, Selection c, Request r,
        AtomicBoolean intent) {
      operation = o; scope = s; presentation = p; this.peer = peer; selection = c; request = r; this.intent = intent;
    }
    boolean intentCurrent() { return intent.get(); }
  }

  /** Coordinator-created snapshot of the chosen pair. */
  static final class Selection {
    final Picker picker; final Pokemon own, remote;
    /**
     * Only selection() builds it, from members find() has confirmed selectable in the current
     * picker.
     */
    private Selection(Picker p, Pokemon o, Pokemon r) { picker = p; own = o; remote = r; }
  }

  /** Pure display contract rendered by the Android view. */
  static final class View {
    final ActionStamp stamp; final EvolutionMove evolutionMove;
    final TranslationReview translationReview;
    final Page page; final Peer peer; final Picker picker; final Request request; final String ownSelection, remoteSelection, message;
    final boolean busy, canTrade, canAsk, canAccept, canDecline, canCancel, canRetry, canExit, canSend;
    /**
     * Built by view() under the session lock, so all flags reflect one consistent state.
     */
    private View(AndroidTradeSession s) {
      stamp = new ActionStamp(s); evolutionMove = s.evolutionMove;
      translationReview = s.translationReview;
      page = s.page; peer = s.peer; picker = s.picker; request = s.request;
      ownSelection = s.own; remoteSelection = s.remote; message = s.message;
      busy = s.pending != null;
      // Trading is blocked when either side plays nuzlocke; ask, accept and send depend on this,
      // while decline, cancel, retry and exit do not.
      canTrade = !s.localNuzlocke && peer != null && !peer.nuzlocke;
      canAsk = canTrade && !busy && page == Page.PICKER && s.selection() != null;
      // Accept also checks expiry against the clock at render time, while declining an expired
      // invitation stays allowed.
      canAccept = canTrade && !busy && page == Page.REQUEST && request.direction == Direction.INCOMING
          && s.clock.millis() < request.expiresAt;
      canDecline = !busy && page == Page.REQUEST && request.direction == Direction.INCOMING;
      canCancel = !busy && page == Page.REQUEST && request.direction == Direction.OUTGOING;
      canRetry = !busy && page == Page.RECOVERY;
      canExit = page != Page.CLOSED && page != Page.CLOSING;
      // Send needs the review callback still unused and the pending ASK's intent flag still true,
      // so a review left open after exit cannot be sent.
      canSend = canTrade && page == Page.TRANSLATION_REVIEW && s.reviewCompletion != null
          && s.pending != null && s.pending.intentCurrent();
    }
  }

  private final Ports ports; private final Clock clock; private final Changed changed;
  private final boolean localNuzlocke;
  private Scope scope; private String presentation; private Page page = Page.CLOSED;
  private Peer peer; private Picker picker; private Request request; private String own, remote, message;
  private EvolutionMove evolutionMove; private MoveChoiceCompletion moveCompletion;
  private TranslationReview translationReview; private ReviewCompletion reviewCompletion;
  /**
   * pending is the in-flight Command, and completed ignores results for any other command;
   * revision counts state changes for PollTicket freshness.
   */
  private Command pending; private boolean closing; private long revision;
  /**
   * displayedRequestExpired records the expiry state at the last notification so update can tell
   * when an unchanged request has crossed its expiry.
   */
  private AtomicBoolean intent = new AtomicBoolean(false); private boolean displayedRequestExpired;

  /** Shows the evolution move prompt while an ASK or ACCEPT is pending. */
  synchronized boolean requestEvolutionMove(Scope s, String p, EvolutionMove move, MoveChoiceCompletion d) {
    // Only the port working on the current ASK or ACCEPT may raise the prompt, and only one at a
    // time; a mismatched scope or token, an exit in progress or a cleared intent returns false.
    if (!current() || !scope.equals(s) || !presentation.equals(p) || closing || pending == null
        || !pending.intentCurrent() || moveCompletion != null
        || !(pending.operation == Operation.ASK || pending.operation == Operation.ACCEPT)) return false;
    evolutionMove = Objects.requireNonNull(move); moveCompletion = Objects.requireNonNull(d);
    page = Page.EVOLUTION_MOVE; message = "Choose a move to replace, or keep the current moves.";
    notifyChanged(); return true;
  }

  /** Completes the move prompt once; stale or invalid calls cannot choose. */
  synchronized boolean chooseEvolutionMove(ActionStamp s, Integer replacedSlot) {
    if (!matches(s) || page != Page.EVOLUTION_MOVE || moveCompletion == null || closing
        || pending == null || !pending.intentCurrent() || (replacedSlot != null && (replacedSlot < 0
        || replacedSlot > 3 || !evolutionMove.replaceable.get(replacedSlot)))) return false;
    // The callback is detached before it runs so a second tap cannot answer twice; the page
    // returns to SAVING because the pending command is still running.
    MoveChoiceCompletion d = moveCompletion; moveCompletion = null; evolutionMove = null;
    page = Page.SAVING; message = "Checking the trade evolution…"; notifyChanged();
    d.choose(replacedSlot); return true;
  }

  /** Shows the translation review while an ASK is pending. */
  synchronized boolean requestTranslationReview(Scope s, String p, TranslationReview review,
      ReviewCompletion d) {
    // Refused while a move prompt is open, so the two prompts never overlap, and only for a
    // pending ASK.
    if (!current() || !scope.equals(s) || !presentation.equals(p) || closing || pending == null
        || !pending.intentCurrent() || reviewCompletion != null || moveCompletion != null
        || pending.operation != Operation.ASK) return false;
    translationReview = Objects.requireNonNull(review); reviewCompletion = Objects.requireNonNull(d);
    page = Page.TRANSLATION_REVIEW; message = null; notifyChanged(); return true;
  }

  /** Sends the reviewed request, or does nothing when sending isn't allowed. */
  synchronized boolean sendReviewed() {
    if (!current() || !view().canSend) return false;
    // Detaching the callback before send() makes a repeated call fail canSend, since
    // reviewCompletion is then null.
    ReviewCompletion d = reviewCompletion; reviewCompletion = null; translationReview = null;
    page = Page.PREPARING; message = "Sending request…"; notifyChanged(); d.send(); return true;
  }

  /**
   * ensureCurrent runs first, so a view requested after the game scope changed shows the cleared
   * CLOSED state.
   */
  synchronized View view() { ensureCurrent(); return new View(this); }
  /**
   * A fresh stamp is compared, so any notifyChanged since the view was rendered makes the old
   * stamp fail.
   */
  synchronized boolean matches(ActionStamp s) { return current() && s != null && s.equals(new ActionStamp(this)); }

  synchronized boolean choose(ActionStamp s, boolean near, String r, boolean submit) {
    // near picks from the own party, otherwise from the remote one; submit is allowed only on the
    // remote side once an own member is held, e.g. own A chosen, then remote B with submit stores
    // B and calls ask().
    if (!matches(s) || !choosing() || (near && submit) || (!near && submit && own == null)
        || (near ? find(picker.own, r) : find(picker.remote, r)) == null) return false;
    // Returns true once the reference is stored, even if ask() then declines to dispatch.
    if (near) own = r; else remote = r; message = null; if (submit) ask(); else notifyChanged(); return true;
  }

  synchronized boolean open(Peer opened) {
    if (page != Page.CLOSED) return false;
    // Opening with a peer whose id equals the current scope's profile is refused, so a player
    // cannot trade with their own profile.
    Scope current = ports.currentScope(); if (current == null || current.profile.equals(opened.id)) return false;
    begin(current, opened); page = Page.INTERACTION; notifyChanged(); return true;
  }

  /**
   * The card can only appear while nothing is pending.
   */
  synchronized void showCard() { if (current() && pending == null && page == Page.INTERACTION) { page = Page.CARD; notifyChanged(); } }
  synchronized void closeCard() { if (current() && page == Page.CARD) { page = Page.INTERACTION; notifyChanged(); } }
  synchronized void battle() { if (current() && page == Page.INTERACTION) { message = "Battles aren't available yet."; notifyChanged(); } }

  synchronized void trade() {
    if (!current() || pending != null || page != Page.INTERACTION || !view().canTrade) return;
    // The LOCAL_SAVE result then sets the next page through completed and apply.
    page = Page.SAVING; message = "Saving game…"; dispatch(Operation.LOCAL_SAVE, null, null);
  }

  /**
   * Unknown or unselectable references are ignored without changing state.
   */
  synchronized void chooseOwn(String r) { if (choosing() && find(picker.own, r) != null) { own = r; message = null; notifyChanged(); } }
  synchronized void chooseRemote(String r) { if (choosing() && find(picker.remote, r) != null) { remote = r; message = null; notifyChanged(); } }

  synchronized void ask() {
    // selection() stays null until both sides hold a selectable reference, and then nothing is
    // sent.
    if (!choosing() || !view().canTrade) return; Selection c = selection(); if (c == null) return;
    page = Page.PREPARING; message = "Preparing trade…"; dispatch(Operation.ASK, c, null);
  }

  synchronized void accept() {
    // canAccept already rules out an expired invitation and a pending command.
    if (!current() || !view().canAccept) return; page = Page.SAVING; message = "Completing trade and saving…";
    dispatch(Operation.ACCEPT, null, request);
  }

  synchronized void decline() { if (current() && view().canDecline) dispatch(Operation.DECLINE, null, request); }

  synchronized void cancelRequest() { if (current() && view().canCancel) dispatch(Operation.CANCEL_REQUEST, null, request); }
  synchronized void retry() { if (current() && pending == null && page == Page.RECOVERY) { message = "Checking saved trade progress…"; dispatch(Operation.RECOVER, null, request); } }

  /** Clears the session without retiring its presentation. */
  synchronized void hideForSocial() { intent.set(false); clear(); notifyChanged(); }

  synchronized boolean incomingPreparation(Scope s, Peer other, String p) {
    // id validates the token before any state changes, and it replaces the random token from begin
    // so Updates for that incoming presentation match.
    if (page != Page.CLOSED || !s.equals(ports.currentScope()) || s.profile.equals(other.id)) return false;
    String token = id(p); begin(s, other); presentation = token; page = Page.PREPARING;
    message = "Preparing incoming trade…"; notifyChanged(); return true;
  }

  /** Poll credential; exact freshness is rechecked on update. */
  static final class PollTicket {
    private final Scope scope; private final String presentation; private final long revision;
    private PollTicket(Scope s, String p, long r) { scope = s; presentation = p; revision = r; }
  }
  synchronized PollTicket pollTicket() {
    // No ticket is issued while a command runs, during exit, on recovery, empty-party or complete
    // pages, or once the user has started choosing in the picker.
    if (!current() || pending != null || closing || page == Page.RECOVERY
        || page == Page.EMPTY_PARTY || page == Page.COMPLETE
        || (page == Page.PICKER && (own != null || remote != null))) return null;
    return new PollTicket(scope, presentation, revision);
  }

  /** Applies a polled update only while its ticket is still fresh; unchanged content only bumps the revision. */
  synchronized boolean update(PollTicket t, Update update) {
    // Besides the ticket's scope, token and revision, the Update must carry this presentation and
    // the bound peer's id in any picker or request.
    if (!current() || t == null || pending != null || closing || page == Page.RECOVERY
        || page == Page.EMPTY_PARTY || page == Page.COMPLETE || t.revision != revision
        || !t.scope.equals(scope) || !t.presentation.equals(presentation) || !matches(update)) return false;
    // A picker can only refresh an existing picker page, not replace another page.
    if (update.kind == Update.Kind.PICKER && page != Page.PICKER) return false;
    // A different request id while a request is shown is refused rather than swapped in.
    if (request != null && update.kind == Update.Kind.REQUEST
        && !request.id.equals(update.request.id)) return false;
    // Identical content leaves the state alone: if the request crossed its expiry since the last
    // notification, notifyChanged redraws; otherwise only revision advances, so ticket 12 becomes
    // spent at revision 13 while the view's stamp stays valid.
    if ((page == Page.PICKER && update.kind == Update.Kind.PICKER && same(picker, update.picker))
        || (page == Page.REQUEST && update.kind == Update.Kind.REQUEST && same(request, update.request))) {
      boolean expired = requestExpired(); if (expired != displayedRequestExpired) notifyChanged();
      else revision++; return true;
    }
    apply(update); notifyChanged(); return true;
  }

  /**
   * Leaves the trade. Outside the interaction pages, open prompts are cancelled and the pending
   * work is settled by cancelling or declining before the session closes.
   */
  synchronized void exit() {
    if (!current() || page == Page.CLOSING) return;
    // A completed trade has nothing to settle, so it is released without retiring.
    if (page == Page.COMPLETE) { release(); notifyChanged(); return; }
    // Before any trade work starts, the presentation is retired and cleared at once.
    if (page == Page.INTERACTION || page == Page.CARD) { invalidate(); return; }
    // Intent is cleared first so ports see the exit; prompt callbacks are detached here and only
    // cancelled at the end, once the CLOSING state is in place.
    closing = true; intent.set(false); MoveChoiceCompletion moves = moveCompletion;
    moveCompletion = null; evolutionMove = null; ReviewCompletion reviews = reviewCompletion;
    reviewCompletion = null; translationReview = null;
    page = Page.CLOSING; message = "Checking saved trade progress…";
    // With work in flight, completed calls settleExit when that command returns.
    if (pending == null) settleExit(); else notifyChanged();
    if (moves != null) moves.cancel(); if (reviews != null) reviews.cancel();
  }

  synchronized void invalidate() {
    // Scope and token are captured before clear() wipes them, so retire names the abandoned
    // presentation.
    Scope old = scope; String token = presentation; intent.set(false); clear();
    if (old != null) ports.retire(old, token); notifyChanged();
  }

  /**
   * A fresh UUID token and a new intent flag mean commands and updates from an earlier
   * presentation no longer match.
   */
  private void begin(Scope s, Peer p) { scope = s; peer = p; presentation = UUID.randomUUID().toString();
    intent = new AtomicBoolean(true); closing = false; message = null; }
  private boolean current() { ensureCurrent(); return scope != null; }
  /**
   * A change to any Scope field, compared with the live scope on every check, ends the session
   * through invalidate.
   */
  private void ensureCurrent() { if (scope != null && !scope.equals(ports.currentScope())) invalidate(); }
  private boolean choosing() { return current() && pending == null && page == Page.PICKER; }
  private Selection selection() {
    if (picker == null) return null;
    Pokemon mine = find(picker.own, own), theirs = find(picker.remote, remote);
    return mine == null || theirs == null ? null : new Selection(picker, mine, theirs);
  }
  private boolean matches(Update u) {
    // Any picker or request must come from the bound peer; peer is non-null here because begin
    // sets it together with scope and clear resets both.
    return u != null && u.scope.equals(scope) && u.presentation.equals(presentation)
        && (u.picker == null || u.picker.peer.id.equals(peer.id))
        && (u.request == null || u.request.peer.id.equals(peer.id));
  }

  private void dispatch(Operation operation, Selection c, Request associated) {
    Command command = new Command(operation, scope, presentation, peer, c, associated, intent);
    // pending is set before execute, so a completion delivered synchronously inside execute
    // already finds this command pending.
    pending = command; notifyChanged();
    // If execute throws after it already completed, the recovery is dropped because pending no
    // longer equals this command.
    try { ports.execute(command, update -> completed(command, update)); }
    catch (RuntimeException ignored) { completed(command, Update.recovery(command.scope, command.presentation, Failure.RECOVERY)); }
  }

  private synchronized void completed(Command command, Update update) {
    // Late or duplicate completions are ignored; if the scope changed meanwhile, current() has
    // already cleared the session.
    if (pending != command) return; pending = null;
    if (!current()) return;
    // A result for another scope, token or peer is not applied; the session shows the CHANGED
    // recovery and abandons any exit in progress.
    if (!matches(update)) { page = Page.RECOVERY; message = Failure.CHANGED.message;
      closing = false; notifyChanged(); return; }
    if (closing) {
      if (update.kind == Update.Kind.RELEASED || update.kind == Update.Kind.COMPLETE) { release(); notifyChanged(); }
      else {
        // A request returned while leaving is kept so settleExit picks the matching DECLINE or
        // CANCEL_REQUEST.
        if (update.kind == Update.Kind.REQUEST) request = update.request;
        // When the settlement itself returns anything but a release, exit stops and that result is
        // shown; any other command finishing during exit triggers the settlement now.
        if (command.operation == Operation.CANCEL_UNSENT
            || command.operation == Operation.CANCEL_REQUEST
            || command.operation == Operation.DECLINE) {
          closing = false; apply(update); notifyChanged();
        } else {
          settleExit();
        }
      }
      return;
    }
    apply(update); notifyChanged();
  }

  private void settleExit() {
    // No request means nothing was sent, so the unsent trade is cancelled; an incoming request is
    // declined and an outgoing one cancelled.
    Operation settlement = request == null ? Operation.CANCEL_UNSENT
        : request.direction == Direction.INCOMING ? Operation.DECLINE : Operation.CANCEL_REQUEST;
    dispatch(settlement, null, request);
  }

  private void apply(Update u) {
    // Each result starts from an empty picker, request, selection and message, so nothing from the
    // previous page carries into the next.
    picker = null; request = null; own = null; remote = null; message = null;
    switch (u.kind) {
      case PICKER:
        // An empty own party shows the empty-party notice instead of a picker; a non-empty picker
        // gets a new intent flag.
        if (u.picker.own.isEmpty()) { page = Page.EMPTY_PARTY; message = Failure.EMPTY_PARTY.message; }
        else { picker = u.picker; page = Page.PICKER; intent = new AtomicBoolean(true); } break;
      case REQUEST: request = u.request; page = Page.REQUEST; break;
      // EMPTY_PARTY failures reuse the empty-party page; other failures show RECOVERY with the
      // refusal text when present, else the failure's message.
      case RECOVERY: page = u.failure == Failure.EMPTY_PARTY
            ? Page.EMPTY_PARTY : Page.RECOVERY;
        message = u.completionMessage != null ? u.completionMessage : u.failure.message; break;
      // Intent is cleared so ports still holding a command see the trade as finished.
      case COMPLETE: page = Page.COMPLETE; message = u.completionMessage; intent.set(false); break;
      case RELEASED: release(); break;
    }
  }

  private void release() { intent.set(false); clear(); }
  private void clear() {
    // Both prompt callbacks are detached before being cancelled, and pending is dropped so a late
    // completion is ignored; intent is left to callers, which set it false first.
    MoveChoiceCompletion moves = moveCompletion; moveCompletion = null; evolutionMove = null;
    ReviewCompletion reviews = reviewCompletion; reviewCompletion = null;
    translationReview = null; if (reviews != null) reviews.cancel();
    scope = null; presentation = null; peer = null; picker = null; request = null;
    own = null; remote = null; message = null; pending = null; closing = false; page = Page.CLOSED;
    if (moves != null) moves.cancel();
  }
  /**
   * Expired from the instant clock.millis() reaches expiresAt: an expiry of 1000 counts as expired
   * at 1000 but not at 999.
   */
  private boolean requestExpired() { return request != null && clock.millis() >= request.expiresAt; }
  /**
   * revision spends outstanding PollTickets, and actionRevision outdates rendered stamps.
   */
  private void notifyChanged() { revision++; actionRevision++; displayedRequestExpired = requestExpired(); changed.changed(); }

  private static Pokemon find(List<Pokemon> party, String reference) {
    // Matches only selectable members, so an unselectable one cannot be chosen even by a valid
    // reference; a null reference never matches.
    for (Pokemon p : party) if (p.selectable && p.reference.equals(reference)) return p; return null;
  }
  /**
   * Peers compare by id and name only, so a money or nuzlocke change alone is not treated as new
   * content.
   */
  private static boolean same(Peer a, Peer b) { return a.id.equals(b.id) && a.name.equals(b.name); }
  /**
   * detail is left out, so a change only in detail text counts as the same member.
   */
  private static boolean same(Pokemon a, Pokemon b) { return a.reference.equals(b.reference)
      && a.digest.equals(b.digest) && a.name.equals(b.name) && a.slot == b.slot
      && a.level == b.level && a.selectable == b.selectable; }
  /**
   * Order matters: the same members in another order count as different.
   */
  private static boolean same(List<Pokemon> a, List<Pokemon> b) {
    if (a.size() != b.size()) return false;
    for (int i = 0; i < a.size(); i++) if (!same(a.get(i), b.get(i))) return false;
    return true;
  }
  private static boolean same(Picker a, Picker b) { return a.snapshot.equals(b.snapshot) && same(a.peer, b.peer)
      && same(a.own, b.own) && same(a.remote, b.remote); }
  /**
   * Translation notes are not compared.
   */
  private static boolean same(Request a, Request b) { return a.id.equals(b.id) && same(a.peer, b.peer)
      && a.direction == b.direction && a.expiresAt == b.expiresAt
      && same(a.offered, b.offered) && same(a.requested, b.requested); }

  static final class Peer { final Integer money; final String id, name; final boolean nuzlocke;
    Peer(String i, String n) { this(i, n, false); }
    Peer(String i, String n, boolean nuzlocke) { this(i, n, nuzlocke, null); }
    /**
     * money is optional and kept as given; id and name must pass id and label.
     */
    Peer(String i, String n, boolean nuzlocke, Integer walletMoney) {
      money = walletMoney; id = id(i); name = label(n); this.nuzlocke = nuzlocke;
    } }
  private static List<Pokemon> party(List<Pokemon> values) {
    if (values == null || values.size() > 6) throw new IllegalArgumentException("Invalid party display");
    Set<String> references = new HashSet<>();
    Set<Integer> slots = new HashSet<>();
    // Null entries and repeated references or slots are refused, so find() cannot resolve one
    // reference to two members.
    for (Pokemon value : values) if (value == null || !references.add(value.reference)
        || !slots.add(value.slot)) throw new IllegalArgumentException("Ambiguous party display");
    return Collections.unmodifiableList(new ArrayList<>(values));
  }
  /**
   * Accepts 1 to 128 ASCII letters, digits, underscores, dots or hyphens; null fails.
   */
  private static String id(String s) { if (s == null || !s.matches("[A-Za-z0-9_.-]{1,128}"))
      throw new IllegalArgumentException("Invalid trade reference"); return s; }
  private static String hash(String s, int length) {
    // Requires exactly length lowercase hex digits, such as 40 for a rom or 64 for a credential
    // binding or Pokémon digest.
    if (s == null || s.length() != length || !s.matches("[0-9a-f]+"))
      throw new IllegalArgumentException("Invalid digest"); return s;
  }
  /**
   * Display text must be non-blank, at most 128 characters, and free of control characters.
   */
  private static String label(String s) { if (s == null || s.trim().isEmpty() || s.length() > 128
      || s.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Invalid display text"); return s; }
}
