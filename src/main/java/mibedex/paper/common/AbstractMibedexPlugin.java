/*
 * Implements the server side of a mining protocol carried on a plugin channel, and runs pattern
 * mining for players who have switched it on. Frames are decoded on the primary thread. A hello
 * negotiates a per-player Session, and later state messages turn mining on or off and choose a
 * pattern. When a native break passes the MONITOR listener, extra blocks are planned and
 * fingerprinted, and native tool damage is deferred. One tick later an operation re-authorizes
 * each candidate with its own BlockBreakEvent before the platform's fast break. Captured drops,
 * experience and bulk tool damage are handled when the operation finishes. All per-player state
 * lives in UUID-keyed maps, which are cleared on quit, world change or a new hello.
 */
package mibedex.paper.common;

import mibedex.protocol.Capabilities;
import mibedex.protocol.ClientHello;
import mibedex.protocol.ClientState;
import mibedex.protocol.MessageType;
import mibedex.protocol.ProtocolCodec;
import mibedex.protocol.ProtocolException;
import mibedex.protocol.ProtocolFrame;
import mibedex.protocol.ProtocolMessage;
import mibedex.protocol.ProtocolNegotiator;
import mibedex.protocol.ServerError;
import mibedex.protocol.ServerHello;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.util.Vector;

/**
 * Server-side mining endpoint shared by the platform plugins.
 *
 * <p>Planned blocks are each authorized with their own Bukkit break event before they are broken;
 * drops and experience are collected and delivered to the player, and tool damage is applied in
 * bulk once the operation finishes.</p>
 */
public abstract class AbstractMibedexPlugin extends JavaPlugin implements Listener, PluginMessageListener {
    /**
     * Offered to the negotiator as the server's capability set; a session keeps only the
     * capabilities the negotiation returns.
     */
    private static final long SUPPORTED_CAPABILITIES = Capabilities.REQUIRED_FOR_MINING | Capabilities.STRUCTURED_ERRORS;
    private static final String PROTOCOL_TRACE_PROPERTY = "mibedex.protocol.trace";

    private final ProtocolCodec codec = new ProtocolCodec();
    private final PatternPlanner planner = new PatternPlanner();
    private final MiningBatchExecutor batchExecutor = new MiningBatchExecutor();
    /**
     * Holds an entry only after an accepted hello; a rejected hello removes it, and state messages
     * without one are refused with error code 3.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * The last left-clicked block and face per player. The next monitored break consumes the entry
     * whether or not it matches the broken block.
     */
    private final Map<UUID, HitContext> hitContexts = new HashMap<>();
    /**
     * Operations that break one candidate at a time under a tick delay, advanced by
     * tickDelayedJobs; a player has at most one entry.
     */
    private final Map<UUID, DelayedJob> delayedJobs = new HashMap<>();
    /**
     * Holds an operation from the monitored break until beginOperation runs. While it is present,
     * native damage to an item of the tool's type is cancelled.
     */
    private final Map<UUID, PendingOperation> durabilityDeferrals = new HashMap<>();
    /**
     * Counts how deeply the plugin's own authorization events and fast breaks are nested per
     * player. A missing entry means zero, and any positive value makes the break listeners ignore
     * the event.
     */
    private final Map<UUID, Integer> breakDepth = new HashMap<>();
    /**
     * Non-null only for the duration of a platform fast break, so drops are captured only for the
     * block being broken at that moment.
     */
    private RewardCollector activeRewards;
    private EndpointSettings settings;
    /**
     * Clients must echo this revision in every state message; a mismatch resends the config
     * snapshot.
     */
    private long configRevision = 1L;

    /** Platform plugin channel. */
    protected abstract String channelName();

    /** Build identity copied into the server handshake. */
    protected abstract String endpointBuild();

    /** Returns false when the running server is unsupported; the plugin then disables itself. */
    protected abstract boolean validateRuntime();

    /** Lowest block height of the world, used for bounds checks. */
    protected abstract int minimumWorldHeight(final World world);

    /** Whether the block counts as air for planning and fingerprinting. */
    protected abstract boolean isAir(final Block block);

    /** Platform-specific block state snapshot that must still match before a block is broken. */
    protected abstract Object stateFingerprint(final Block block);

    /** Applies platform-specific checks whether a candidate block may be planned. */
    protected abstract boolean canPlanBlock(
        final Player player,
        final Block candidate,
        final Block startBlock,
        final EndpointSettingsView endpointSettings
    );

    /** Experience the block would drop; a negative value leaves the event's own value. */
    protected abstract int defaultExperience(final Player player, final Block block, final ItemStack tool);

    /** Performs the platform-specific physical break after the shared event gate. */
    protected abstract boolean breakFast(
        final Player player,
        final Block block,
        final ItemStack tool,
        final boolean dropItems
    );

    /** Applies damage through each platform's version-specific durability path. */
    protected abstract void damageTool(final Player player, final ItemStack tool, final int damage);

    /** Lets platforms hand fast-break drops to the active reward collector. */
    protected final void captureFastDrop(final ItemStack item, final Location location) {
        // Read once into a local so that the accept check and the capture use the same collector.
        final RewardCollector collector = activeRewards;
        if (collector != null && collector.accepts(location)) {
            collector.captureItem(item, location);
        }
    }

    /** Hook for platforms to collect the drops of an accepted native break; does nothing by default. */
    protected void collectAuthorizedDrops(final BlockBreakEvent event) {
    }

    @Override
    public final void onEnable() {
        // Returning here leaves channels, listeners and the tick task unregistered, and settings
        // unloaded.
        if (!validateRuntime()) {
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        saveDefaultConfig();
        settings = EndpointSettings.load(getConfig());
        getServer().getMessenger().registerIncomingPluginChannel(this, channelName(), this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, channelName());
        getServer().getPluginManager().registerEvents(this, this);
        // Drives delayed jobs once per server tick, starting one tick after enable, so
        // breakDelayTicks counts in ticks.
        getServer().getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() { tickDelayedJobs(); }
        }, 1L, 1L);
        getLogger().info("Mibedex protocol v1 listening on " + channelName());
    }

    @Override
    public final void onDisable() {
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        sessions.clear();
        hitContexts.clear();
        delayedJobs.clear();
        durabilityDeferrals.clear();
        breakDepth.clear();
        activeRewards = null;
    }

    @Override
    public final void onPluginMessageReceived(final String channel, final Player player, final byte[] message) {
        traceProtocol("received channel=" + channel + " bytes="
                + (message == null ? -1 : message.length) + " player=" + player.getName());
        // The trace above reports -1 bytes for a null payload. Messages on other channels or
        // without a payload are dropped after tracing.
        if (!channelName().equals(channel) || message == null) return;
        // Copying gives the scheduled task an array of its own, separate from the buffer handed in
        // by the server.
        final byte[] frame = Arrays.copyOf(message, message.length);
        // Frames are always handled on the primary thread, where the event handlers also read and
        // write the same unsynchronized maps.
        if (Bukkit.isPrimaryThread()) {
            handleFrame(player, frame);
        } else {
            getServer().getScheduler().runTask(this, new Runnable() {
                @Override
                public void run() { handleFrame(player, frame); }
            });
        }
    }

    /**
     * Error code 1 covers both oversized and undecodable frames; neither is fatal. The same
     * 32000-byte limit is passed to the negotiator as the frame size the server accepts.
     */
    private void handleFrame(final Player player, final byte[] bytes) {
        // Reject before decoding so oversized frames never reach the protocol codec.
        if (bytes.length > 32000) {
            sendError(player, 1, 0, false, "Mibedex frame exceeds protocol limit");
            return;
        }
        final ProtocolMessage message;
        try {
            message = codec.decode(bytes).message();
        } catch (final ProtocolException malformed) {
            traceProtocol("rejected malformed frame bytes=" + bytes.length
                    + " player=" + player.getName() + " reason=" + malformed.getMessage());
            sendError(player, 1, 0, false, "Invalid Mibedex protocol frame");
            return;
        }
        traceProtocol("decoded type=" + message.type() + " bytes=" + bytes.length
                + " player=" + player.getName());
        // Only ClientHello and ClientState are handled; every other decoded type is answered with
        // code 6, and the frame's type id is reported as the related type.
        if (message instanceof ClientHello) {
            handleHello(player, (ClientHello) message);
        } else if (message instanceof ClientState) {
            handleState(player, (ClientState) message);
        } else {
            // Clients may not send server-only messages.
            sendError(player, 6, message.type().id(), false, "Message direction is not allowed");
        }
    }

    /**
     * A hello always resets the player first. Any running job is finished, so its rewards and
     * damage are delivered, and the old session is deactivated before it is replaced or removed.
     */
    private void handleHello(final Player player, final ClientHello hello) {
        clearMiningState(player.getUniqueId());
        final ServerHello response = ProtocolNegotiator.negotiate(
            hello, SUPPORTED_CAPABILITIES, 32000, endpointBuild());
        if (!response.accepted()) {
            sessions.remove(player.getUniqueId());
            // A rejected hello gets the ServerHello alone, with no config snapshot.
            sendHandshakeWhenChannelReady(player, response, null);
            return;
        }
        // A fresh session starts inactive with the "vein" pattern and an empty rate window.
        sessions.put(player.getUniqueId(), new Session(response.negotiatedCapabilities()));
        sendHandshakeWhenChannelReady(player, response, settings.snapshot(configRevision));
    }

    /**
     * send drops messages for a player who is not yet listening on the channel. So when the client
     * has not registered it yet, both messages are retried once, one tick later; if the player is
     * still not listening then, they are dropped.
     */
    private void sendHandshakeWhenChannelReady(
            final Player player,
            final ServerHello hello,
            final ProtocolMessage config
    ) {
        if (player.getListeningPluginChannels().contains(channelName())) {
            send(player, hello);
            if (config != null) send(player, config);
            return;
        }
        traceProtocol("deferring handshake response for player=" + player.getName());
        getServer().getScheduler().runTaskLater(this, new Runnable() {
            @Override
            public void run() {
                send(player, hello);
                if (config != null) send(player, config);
            }
        }, 1L);
    }

    /**
     * The checks run in a fixed order: session present (3), mining capability (4, the only fatal
     * one), rate limit (7), config revision (5), pattern allowed (6). Each failure deactivates the
     * session and finishes any running job. Because the rate check comes before the revision
     * check, rejected states still use up the per-second allowance.
     */
    private void handleState(final Player player, final ClientState state) {
        final Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            sendError(player, 3, MessageType.CLIENT_STATE.id(), false,
                    "Mibedex handshake required");
            clearMiningState(player.getUniqueId());
            return;
        }
        if (!Capabilities.supportsMining(session.capabilities)) {
            sendError(player, 4, MessageType.CLIENT_STATE.id(), true,
                    "Required mining capability unavailable");
            clearMiningState(player.getUniqueId());
            return;
        }
        if (!session.acceptStateAt(System.nanoTime())) {
            sendError(player, 7, MessageType.CLIENT_STATE.id(), false,
                    "Too many Mibedex state changes");
            clearMiningState(player.getUniqueId());
            return;
        }
        if (state.configRevision() != configRevision) {
            sendError(player, 5, MessageType.CLIENT_STATE.id(), false,
                    "Mibedex config changed");
            send(player, settings.snapshot(configRevision));
            clearMiningState(player.getUniqueId());
            return;
        }
        // Only activating states are checked against the allow list. An inactive state may still
        // store a pattern id that the server does not allow; onBlockBreak checks it again before
        // mining.
        if (state.active() && (!settings.enabled || !settings.allows(state.patternId()))) {
            sendError(player, 6, MessageType.CLIENT_STATE.id(), false,
                    "Pattern is not allowed by the server");
            clearMiningState(player.getUniqueId());
            return;
        }
        // Example: the session has "vein" and the state is active with an empty id. The pattern
        // stays "vein", active becomes true and nothing is cleared.
        final String previousPattern = session.patternId;
        session.active = state.active();
        // An empty pattern id keeps the previously selected pattern.
        if (!state.patternId().isEmpty()) {
            session.patternId = state.patternId();
        }
        // Turning off or switching pattern discards only the stored hit context; a running delayed
        // job keeps going.
        if (!session.active || !session.patternId.equals(previousPattern)) clearPendingMiningState(player.getUniqueId());
    }

    /**
     * Remembers the clicked block and face so the following break can plan from that face.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public final void onLeftClick(final PlayerInteractEvent event) {
        // Cancelled clicks never get here because of ignoreCancelled. Clicks without a block or
        // face are ignored.
        if (event.getAction() != Action.LEFT_CLICK_BLOCK || event.getClickedBlock() == null || event.getBlockFace() == null) return;
        final Block block = event.getClickedBlock();
        // A new click ends any delayed job at once, delivering its rewards and charging damage for
        // the blocks broken so far.
        finishDelayedJob(event.getPlayer().getUniqueId());
        // fromFace returns null for non-cardinal faces, and that null is stored as the face.
        hitContexts.put(event.getPlayer().getUniqueId(),
                new HitContext(block.getWorld().getUID(), point(block), fromFace(event.getBlockFace())));
    }

    /**
     * Runs at monitor priority after other plugins have accepted the start block and schedules
     * the planned additional blocks. Every planned block is checked again with its terrain
     * fingerprint and a separate Bukkit authorization event before it can break.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public final void onBlockBreak(final BlockBreakEvent event) {
        final Player player = event.getPlayer();
        final UUID playerId = player.getUniqueId();
        final Session session = sessions.get(playerId);
        // isNestedBreak is true for the plugin's own authorization events, so a planned block
        // never starts another operation.
        if (!MiningSessionPolicy.shouldStartAdditionalMining(
                isNestedBreak(playerId),
            settings.enabled,
                session != null,
                session != null && session.active,
                session != null && settings.allows(session.patternId)
        )) {
            return;
        }

        final Block startBlock = event.getBlock();
        final BlockPoint start = point(startBlock);
        // Removing the entry means one click serves at most one break.
        final HitContext hit = hitContexts.remove(playerId);
        // The clicked face is used only when the click was on this same block in the same world;
        // otherwise the player's dominant look axis stands in for it.
        final Direction face = hit == null || !hit.matches(startBlock) ? forward(player) : hit.face;
        final Direction forward = forward(player);

        final EndpointSettingsView settingsView = new EndpointSettingsView(settings);
        final List<BlockPoint> planned = planner.plan(
            session.patternId,
                start,
                face,
                forward,
                settings.plannerConfig(),
                new PatternPlanner.BlockAccess() {
                    @Override
                    public boolean sameKind(final BlockPoint candidate, final BlockPoint ignored) {
                        final Block candidateBlock = loadedBlock(startBlock.getWorld(), candidate);
                    return candidateBlock != null && candidateBlock.getType() == startBlock.getType();
                    }

                    @Override
                    public boolean canPlan(final BlockPoint candidate, final BlockPoint ignored) {
                        final Block candidateBlock = loadedBlock(startBlock.getWorld(), candidate);
                        return candidateBlock != null && !isAir(candidateBlock)
                                && canPlanBlock(player, candidateBlock, startBlock, settingsView);
                    }
                });
        // The start block is left to the native break already in progress.
        planned.remove(start);
        if (planned.isEmpty()) return;
        // This listener runs before the native break completes, so these fingerprints show the
        // terrain before anything is broken. Later checks skip any candidate that changes in
        // between.
        final Map<BlockPoint, Object> candidateFingerprints = new HashMap<>();
        for (final BlockPoint candidate : planned) {
            final Block candidateBlock = loadedBlock(startBlock.getWorld(), candidate);
            if (candidateBlock != null && !isAir(candidateBlock)) {
                candidateFingerprints.put(candidate, stateFingerprint(candidateBlock));
            }
        }
        // Keep only candidates that are loaded and not air.
        planned.retainAll(candidateFingerprints.keySet());
        if (planned.isEmpty()) return;
        // The start fingerprint is also pre-break; beginOperation compares it one tick later to
        // see whether the native break really happened.
        final PendingOperation operation = new PendingOperation(
            playerId,
                startBlock.getWorld().getUID(),
                start,
                stateFingerprint(startBlock),
                new ArrayList<>(planned),
            candidateFingerprints,
                mainHandCopy(player),
                player.getGameMode() == GameMode.CREATIVE,
                settings.durabilityMultiplier
        );
        // Native tool damage for the start block is cancelled until the operation begins.
        durabilityDeferrals.put(playerId, operation);
        // The operation starts on the next tick, after the native break has been applied or
        // undone.
        getServer().getScheduler().runTask(this, new Runnable() {
            @Override
            public void run() { beginOperation(operation); }
        });
    }

    /**
     * Runs after protection listeners have accepted the native break. Moves its experience
     * directly to the player and lets the platform collect the drops.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public final void onAuthorizedBlockRewards(final BlockBreakEvent event) {
        // HIGHEST priority runs before the MONITOR planner. The nested check limits this to the
        // player's own native break and excludes the plugin's synthetic events.
        final Player player = event.getPlayer();
        if (isNestedBreak(player.getUniqueId())) return;
        // Creative players and players without an active, allowed pattern keep vanilla rewards.
        if (!shouldVacuumRewards(player, sessions.get(player.getUniqueId()))) return;
        collectAuthorizedExperience(event);
        collectAuthorizedDrops(event);
    }

    /**
     * Cancels native damage to the deferred tool type; the operation applies the damage in bulk
     * when it finishes. Other item types and creative operations are left untouched.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public final void onNativeStartToolDamage(final PlayerItemDamageEvent event) {
        // Cancellation only happens between the monitored break and beginOperation.
        final PendingOperation operation = durabilityDeferrals.get(event.getPlayer().getUniqueId());
        if (operation == null || operation.creative || event.getItem() == null) return;
        // The match is by material only, so damage to any item of the same type as the snapshot
        // tool is cancelled during that window.
        if (event.getItem().getType() != operation.tool.getType()) return;
        event.setCancelled(true);
    }

    /**
     * Captures items spawned at the block that is currently being fast-broken.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public final void onFastBreakItemSpawn(final ItemSpawnEvent event) {
        // Items are captured only when they spawn at the exact block coordinates being
        // fast-broken. Example: for block (10, 64, -3), an item at (10.5, 64.2, -2.5) floors to
        // that block and is taken.
        final RewardCollector collector = activeRewards;
        if (collector == null || !collector.accepts(event.getEntity().getLocation())) return;
        event.setCancelled(true);
        collector.captureItem(event.getEntity().getItemStack(), event.getEntity().getLocation());
    }

    /**
     * Whether rewards of this player's breaks are delivered straight to the player.
     */
    protected final boolean shouldVacuumRewards(final Player player) {
        return shouldVacuumRewards(player, sessions.get(player.getUniqueId()));
    }

    /** Variant for a session that has already been looked up. */
    private boolean shouldVacuumRewards(final Player player, final Session session) {
        // Every condition must hold; creative play or a disabled or disallowed pattern leaves
        // rewards in the world.
        return player.getGameMode() != GameMode.CREATIVE
                && settings.enabled
                && session != null
                && session.active
                && settings.allows(session.patternId);
    }

    /**
     * Zero or negative experience is left on the event untouched; a positive amount is zeroed
     * there and given directly.
     */
    private static void collectAuthorizedExperience(final BlockBreakEvent event) {
        final int experience = event.getExpToDrop();
        if (experience <= 0) return;
        event.setExpToDrop(0);
        event.getPlayer().giveExp(experience);
    }

    private void beginOperation(final PendingOperation operation) {
        // The damage-cancellation window ends here whether or not the operation goes on.
        durabilityDeferrals.remove(operation.playerId);
        final Player player = Bukkit.getPlayer(operation.playerId);
        final World world = Bukkit.getWorld(operation.worldId);
        if (!canContinue(player, world, operation)) return;
        final Block start = loadedBlock(world, operation.start);
        // Continue only when the start block is loaded and has actually changed, which confirms
        // that the native break went through.
        if (start == null || operation.startFingerprint.equals(stateFingerprint(start))) return;

        final RewardCollector rewards = new RewardCollector(player, operation.worldId);
        // Any previous delayed job for this player is finished before it is replaced, which keeps
        // one job per player.
        if (settings.breakDelayTicks > 0) {
            finishDelayedJob(operation.playerId);
            delayedJobs.put(operation.playerId, new DelayedJob(operation, rewards));
        } else {
            executeBatch(player, world, operation, rewards);
        }
    }

    private void executeBatch(
        final Player player,
        final World world,
        final PendingOperation operation,
        final RewardCollector rewards
    ) {
        // authorize stores its event in a field that breakFast then reads. So the two must be
        // called in pairs for the same point, with no other authorize in between.
        batchExecutor.execute(1, operation.candidates, new MiningBatchExecutor.Adapter() {
            private BlockBreakEvent authorization;

            @Override
            public boolean authorize(final BlockPoint point) {
                authorization = authorizeCandidate(player, world, point, operation);
                return authorization != null && !authorization.isCancelled();
            }

            @Override
            public boolean breakFast(final BlockPoint point) {
                return breakAuthorizedCandidate(player, point, operation, authorization, rewards);
            }

            @Override
            public void finish(final int brokenBlocks) {
                finishOperation(player, operation, rewards, brokenBlocks);
            }
        });
    }

    /**
     * For each job on each tick: stop it if the player or world is no longer valid, count down the
     * cooldown, and otherwise scan forward to the first candidate whose state still matches. At
     * most one authorization is attempted per job per tick. With breakDelayTicks of 2, an attempt
     * at tick t sets the cooldown to 2; ticks t+1 and t+2 count it down, and the next attempt is
     * at t+3.
     */
    private void tickDelayedJobs() {
        final Iterator<Map.Entry<UUID, DelayedJob>> iterator = delayedJobs.entrySet().iterator();
        while (iterator.hasNext()) {
            final DelayedJob job = iterator.next().getValue();
            final Player player = Bukkit.getPlayer(job.operation.playerId);
            final World world = Bukkit.getWorld(job.operation.worldId);
            // Removing through the iterator keeps the iteration valid. A job is finished with its
            // partial count when its player is still known; otherwise it is dropped without
            // rewards or damage.
            if (!canContinue(player, world, job.operation)) {
                iterator.remove();
                if (player != null) {
                    finishOperation(player, job.operation, job.rewards, job.brokenBlocks);
                }
                continue;
            }
            if (job.cooldown > 0) {
                job.cooldown--;
                continue;
            }

            boolean attempted = false;
            while (job.nextCandidate < job.operation.candidates.size() && !attempted) {
                final BlockPoint candidate = job.operation.candidates.get(job.nextCandidate++);
                final Block block = loadedBlock(world, candidate);
                // Candidates that vanished or changed are skipped without using up a tick.
                if (!matchesPlannedState(block, candidate, job.operation)) continue;
                attempted = true;
                final BlockBreakEvent authorization = authorizeCandidate(player, world, candidate, job.operation);
                if (authorization != null && !authorization.isCancelled()
                        && breakAuthorizedCandidate(player, candidate, job.operation, authorization, job.rewards)) {
                    job.brokenBlocks++;
                }
            }
            // The job ends in the same tick as its last attempt, with no trailing cooldown.
            if (job.nextCandidate >= job.operation.candidates.size()) {
                iterator.remove();
                finishOperation(player, job.operation, job.rewards, job.brokenBlocks);
            } else if (attempted) {
                // Only an attempted break starts the delay; skipped candidates do not.
                job.cooldown = settings.breakDelayTicks;
            }
        }
    }

    /**
     * Returns null when the block no longer matches its planned fingerprint. Otherwise it returns
     * a synthetic event after all listeners have seen it.
     */
    private BlockBreakEvent authorizeCandidate(
            final Player player,
            final World world,
            final BlockPoint point,
            final PendingOperation operation
    ) {
        final Block block = loadedBlock(world, point);
        if (!matchesPlannedState(block, point, operation)) return null;
        final BlockBreakEvent authorization = new BlockBreakEvent(block, player);
        // Creative operations get neither drops nor experience, as a creative break would.
        if (operation.creative) {
            authorization.setDropItems(false);
        }
        // A negative value keeps the event's own experience.
        final int experience = operation.creative ? 0 : defaultExperience(player, block, operation.tool);
        if (experience >= 0) {
            authorization.setExpToDrop(experience);
        }
        final UUID playerId = player.getUniqueId();
        // The raised depth makes this plugin's break listeners ignore the synthetic event, and the
        // finally block always lowers it again.
        enterNestedBreak(playerId);
        try {
            Bukkit.getPluginManager().callEvent(authorization);
        } catch (final RuntimeException failure) {
            getLogger().warning("Block authorization failed at " + point + " for "
                    + player.getName() + ": " + failure.getMessage());
            // A listener that throws counts as a denial, so the block is not broken.
            authorization.setCancelled(true);
        } finally {
            leaveNestedBreak(playerId);
        }
        return authorization;
    }

    private boolean breakAuthorizedCandidate(
            final Player player,
            final BlockPoint point,
            final PendingOperation operation,
            final BlockBreakEvent authorization,
            final RewardCollector rewards
    ) {
        final Block block = authorization == null ? null : authorization.getBlock();
        // The fingerprint is checked again because listeners of the authorization event may have
        // changed the block.
        if (authorization == null || authorization.isCancelled() || !matchesPlannedState(block, point, operation)) return false;

        // Drops are collected only for non-creative operations whose event still allows them, even
        // if a listener switched drops off.
        rewards.beginBlock(point,
            !operation.creative && authorization.isDropItems());
        final UUID playerId = player.getUniqueId();
        enterNestedBreak(playerId);
        // Set just for the platform call and cleared in finally, so a failing break cannot leave
        // capture switched on.
        activeRewards = rewards;
        boolean broken = false;
        try {
            broken = breakFast(player, block, operation.tool, authorization.isDropItems());
        } catch (final RuntimeException failure) {
            getLogger().warning("Fast break failed at " + point + " for "
                    + player.getName() + ": " + failure.getMessage());
        } finally {
            activeRewards = null;
            leaveNestedBreak(playerId);
        }
        if (broken && !operation.creative) {
                // Experience comes from the event after listeners may have changed it. It is
                // counted only for a block that actually broke, and a negative value counts as
                // zero.
                rewards.addExperience(Math.max(0, authorization.getExpToDrop()));
        }
        return broken;
    }

    private void finishOperation(
            final Player player,
            final PendingOperation operation,
            final RewardCollector rewards,
            final int brokenBlocks
    ) {
        // Rewards are always delivered, even for creative operations and for operations where
        // nothing broke.
        rewards.deliver();
        if (operation.creative || brokenBlocks <= 0) {
            return;
        }

        // The small epsilon absorbs floating point error before rounding down.
        final int rawDamage = (int) Math.floor(brokenBlocks * operation.durabilityMultiplier + 1.0e-7D);
        if (rawDamage > 0) {
            damageTool(player, operation.tool, rawDamage);
        }
    }

    /**
     * A point with no recorded fingerprint was never planned, so it never matches.
     */
    private boolean matchesPlannedState(final Block block, final BlockPoint point, final PendingOperation operation) {
        if (block == null || isAir(block)) return false;
        final Object expected = operation.candidateFingerprints.get(point);
        return expected != null && expected.equals(stateFingerprint(block));
    }

    /**
     * A creative operation stops when the player leaves creative mode; a survival operation does
     * not check game mode.
     */
    private boolean canContinue(final Player player, final World world, final PendingOperation operation) {
        return player != null && player.isOnline()
                && world != null && player.getWorld() == world
                && (!operation.creative || player.getGameMode() == GameMode.CREATIVE);
    }

    private void sendError(
            final Player player, final int code, final int relatedType, final boolean fatal, final String text) {
        send(player, new ServerError(code, relatedType, fatal, text));
    }

    /**
     * Messages for offline players or players not listening on the channel are dropped silently
     * after tracing.
     */
    private void send(final Player player, final ProtocolMessage message) {
        final boolean listening = player.getListeningPluginChannels().contains(channelName());
        traceProtocol("send type=" + message.type() + " player=" + player.getName()
                + " online=" + player.isOnline() + " listening=" + listening);
        if (!player.isOnline() || !listening) return;
        try {
            final byte[] frame = codec.encode(ProtocolFrame.current(message));
            player.sendPluginMessage(this, channelName(), frame);
            traceProtocol("sent type=" + message.type() + " bytes=" + frame.length
                    + " player=" + player.getName());
        } catch (final ProtocolException invalidMessage) {
            // This is a shared endpoint bug, not recoverable peer input.
            throw new IllegalStateException("Mibedex generated an invalid protocol message", invalidMessage);
        }
    }

    private void traceProtocol(final String detail) {
        // Tracing is enabled with the JVM system property mibedex.protocol.trace=true.
        if (Boolean.getBoolean(PROTOCOL_TRACE_PROPERTY)) {
            getLogger().info("[protocol-trace] " + detail);
        }
    }

    @EventHandler
    public final void onQuit(final PlayerQuitEvent event) {
        clearPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public final void onWorldChanged(final PlayerChangedWorldEvent event) {
        clearMiningState(event.getPlayer().getUniqueId());
    }

    /**
     * clearMiningState runs while the session is already gone, so only the job and hit cleanup
     * take effect.
     */
    private void clearPlayer(final UUID playerId) {
        sessions.remove(playerId);
        clearMiningState(playerId);
        durabilityDeferrals.remove(playerId);
        breakDepth.remove(playerId);
    }

    private void clearMiningState(final UUID playerId) {
        final Session session = sessions.get(playerId);
        if (session != null) session.active = false;
        clearMiningJobs(playerId);
    }

    /**
     * Used when mining is switched off or the pattern changes; unlike clearMiningJobs, it leaves
     * deferrals and delayed jobs in place.
     */
    private void clearPendingMiningState(final UUID playerId) {
        hitContexts.remove(playerId);
    }

    private void clearMiningJobs(final UUID playerId) {
        hitContexts.remove(playerId);
        durabilityDeferrals.remove(playerId);
        finishDelayedJob(playerId);
    }

    /**
     * If the player can no longer be looked up, the job is discarded without delivering rewards or
     * applying damage.
     */
    private void finishDelayedJob(final UUID playerId) {
        final DelayedJob job = delayedJobs.remove(playerId);
        if (job == null) return;
        final Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            finishOperation(player, job.operation, job.rewards, job.brokenBlocks);
        }
    }

    private boolean isNestedBreak(final UUID playerId) {
        final Integer depth = breakDepth.get(playerId);
        return depth != null && depth > 0;
    }

    /**
     * A counter instead of a flag: the authorization event and the fast break each enter and
     * leave, and those calls may overlap.
     */
    private void enterNestedBreak(final UUID playerId) {
        final Integer depth = breakDepth.get(playerId);
        breakDepth.put(playerId, depth == null ? 1 : depth + 1);
    }

    /**
     * The entry is removed when the count reaches zero, so the map holds only players inside a
     * nested break.
     */
    private void leaveNestedBreak(final UUID playerId) {
        final Integer depth = breakDepth.get(playerId);
        final int next = depth == null ? 0 : depth - 1;
        if (next <= 0) breakDepth.remove(playerId);
        else breakDepth.put(playerId, next);
    }

    private static ItemStack mainHandCopy(final Player player) {
        final ItemStack item = player.getInventory().getItemInMainHand();
        // A missing item becomes an AIR stack. Otherwise the stack is cloned, so later changes to
        // the held item do not alter the snapshot.
        return item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    private static BlockPoint point(final Block block) {
        return new BlockPoint(block.getX(), block.getY(), block.getZ());
    }

    /**
     * Returns the block only if it lies within the world's height range and its chunk is already
     * loaded, so no chunk is loaded or generated.
     */
    private Block loadedBlock(final World world, final BlockPoint point) {
        // Heights outside the world range count as missing, just like unloaded chunks.
        if (world == null || !WorldHeightRange.contains(
                point.y(), minimumWorldHeight(world), world.getMaxHeight())) {
            return null;
        }
        // Shifting by 4 gives chunk coordinates with floor rounding: x = 17 is chunk 1 and x = -1
        // is chunk -1.
        if (!world.isChunkLoaded(point.x() >> 4, point.z() >> 4)) return null;
        return world.getBlockAt(point.x(), point.y(), point.z());
    }

    /**
     * Only the six cardinal faces map to a direction; every other face returns null.
     */
    private static Direction fromFace(final BlockFace face) {
        switch (face) {
            case UP:    return Direction.UP;
            case DOWN:  return Direction.DOWN;
            case NORTH: return Direction.NORTH;
            case SOUTH: return Direction.SOUTH;
            case EAST:  return Direction.EAST;
            case WEST:  return Direction.WEST;
            default:    return null;
        }
    }

    /**
     * Picks the axis with the largest look component. Ties go first to vertical, then to
     * east–west. Example: the direction (0.3, -0.5, 0.8) is dominated by z, which is positive, so
     * the result is SOUTH. The direction (0.6, 0.6, 0) is a tie that resolves to UP.
     */
    private static Direction forward(final Player player) {
        final Vector vector = player.getLocation().getDirection();
        final double x = vector.getX(), y = vector.getY(), z = vector.getZ();
        final double absoluteX = Math.abs(x), absoluteY = Math.abs(y), absoluteZ = Math.abs(z);
        if (absoluteY >= absoluteX && absoluteY >= absoluteZ) return y >= 0.0 ? Direction.UP : Direction.DOWN;
        if (absoluteX >= absoluteZ) return x >= 0.0 ? Direction.EAST : Direction.WEST;
        return z >= 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Read-only view of the settings used by platform planning checks. */
    protected static final class EndpointSettingsView {
        private final EndpointSettings settings;

        private EndpointSettingsView(final EndpointSettings settings) {
            this.settings = settings;
        }

        public boolean requireTool() { return settings.requireTool; }
        public boolean respectHarvestLevel() { return settings.respectHarvestLevel; }
    }

    /**
     * Per-player protocol state after a successful handshake: the negotiated capabilities, whether
     * mining is on, the chosen pattern, and a fixed one-second rate window.
     */
    private static final class Session {
        private final long capabilities;
        private boolean active;
        private String patternId = "vein";
        private long stateWindowStartNanos = Long.MIN_VALUE;
        private int statesInWindow;

        private Session(final long capabilities) { this.capabilities = capabilities; }

        /**
         * Long.MIN_VALUE marks a session that has never received a state. A window opens at the
         * first state and resets once a full second has passed since it opened. Within one window
         * the first 40 states are accepted and the 41st is refused.
         */
        private boolean acceptStateAt(final long nowNanos) {
            if (stateWindowStartNanos == Long.MIN_VALUE
                    || nowNanos - stateWindowStartNanos >= 1_000_000_000L) {
                stateWindowStartNanos = nowNanos;
                statesInWindow = 0;
            }
            if (statesInWindow >= 40) return false;
            statesInWindow++;
            return true;
        }
    }

    private static final class HitContext {
        private final UUID worldId;
        private final BlockPoint point;
        private final Direction face;
        private HitContext(final UUID worldId, final BlockPoint point, final Direction face) {
            this.worldId = worldId;
            this.point = point;
            this.face = face;
        }

        /**
         * A click counts for a break only when the world and the block coordinates are both equal.
         */
        private boolean matches(final Block block) {
            return worldId.equals(block.getWorld().getUID()) && point.equals(point(block));
        }
    }

    /**
     * An immutable plan for one mining operation, shared by the batch and delayed paths and by the
     * damage deferral.
     */
    private static final class PendingOperation {
        private final UUID playerId;
        private final UUID worldId;
        private final BlockPoint start;
        private final Object startFingerprint;
        private final List<BlockPoint> candidates;
        private final Map<BlockPoint, Object> candidateFingerprints;
        private final ItemStack tool;
        private final boolean creative;
        private final double durabilityMultiplier;

        private PendingOperation(
                final UUID playerId,
                final UUID worldId,
                final BlockPoint start,
                final Object startFingerprint,
                final List<BlockPoint> candidates,
                final Map<BlockPoint, Object> candidateFingerprints,
                final ItemStack tool,
                final boolean creative,
                final double durabilityMultiplier
        ) {
            this.playerId = playerId;
            this.worldId = worldId;
            this.start = start;
            this.startFingerprint = startFingerprint;
            this.candidates = candidates;
            // The fingerprint map is copied; the candidate list is kept as passed, and the caller
            // always passes a fresh list.
            this.candidateFingerprints = new HashMap<>(candidateFingerprints);
            this.tool = tool;
            this.creative = creative;
            this.durabilityMultiplier = durabilityMultiplier;
        }
    }

    /**
     * Progress of a delayed operation: nextCandidate is the index of the next candidate to
     * examine, and cooldown is the number of ticks left before the next attempt.
     */
    private static final class DelayedJob {
        private final PendingOperation operation;
        private final RewardCollector rewards;
        private int nextCandidate;
        // Counts the start block, whose native tool damage was cancelled.
        private int brokenBlocks = 1;
        private int cooldown;

        private DelayedJob(final PendingOperation operation, final RewardCollector rewards) {
            this.operation = operation;
            this.rewards = rewards;
        }
    }

    /**
     * Collects the drops and experience of one operation's fast breaks, and hands them to the
     * player in deliver.
     */
    private static final class RewardCollector {
        private final Player player;
        private final UUID worldId;
        private final List<CapturedDrop> items = new ArrayList<>();
        private int experience;
        private BlockPoint activePoint;
        private boolean collectDrops;

        private RewardCollector(final Player player, final UUID worldId) {
            this.player = player;
            this.worldId = worldId;
        }

        /**
         * Called before each fast break so that only spawns at this block are accepted, and only
         * when drops are allowed for it.
         */
        private void beginBlock(final BlockPoint point, final boolean collectDrops) {
            activePoint = point;
            this.collectDrops = collectDrops;
        }

        private boolean accepts(final Location location) {
            return location != null && location.getWorld() != null && activePoint != null
                    && worldId.equals(location.getWorld().getUID())
                    && location.getBlockX() == activePoint.x()
                    && location.getBlockY() == activePoint.y()
                    && location.getBlockZ() == activePoint.z();
        }

        /**
         * The incoming stack is cloned, so the caller's item is never changed. Example: a captured
         * entry holds 60 of an item that stacks to 64, and 10 similar items arrive. 4 are merged
         * into it and a new entry of 6 is added at this location.
         */
        private void captureItem(final ItemStack item, final Location location) {
            if (!collectDrops || item == null || item.getAmount() <= 0
                    || item.getType() == Material.AIR) {
                return;
            }
            final ItemStack remaining = item.clone();
            for (final CapturedDrop captured : items) {
                if (!captured.item.isSimilar(remaining)) continue;
                final int capacity = captured.item.getMaxStackSize() - captured.item.getAmount();
                if (capacity <= 0) continue;
                final int moved = Math.min(capacity, remaining.getAmount());
                captured.item.setAmount(captured.item.getAmount() + moved);
                remaining.setAmount(remaining.getAmount() - moved);
                if (remaining.getAmount() <= 0) return;
            }
            items.add(new CapturedDrop(remaining, location.clone()));
        }

        private void addExperience(final int amount) {
            if (amount > 0) experience += amount;
        }

        /**
         * Items that do not fit, and every item when the player is offline, are dropped naturally
         * where they were captured. Experience is given only to an online player. Clearing
         * afterwards makes a second call deliver nothing.
         */
        private void deliver() {
            for (final CapturedDrop captured : items) {
                final Map<Integer, ItemStack> leftovers = player.isOnline()
                        ? player.getInventory().addItem(captured.item.clone())
                        : Collections.singletonMap(0, captured.item.clone());
                for (final ItemStack leftover : leftovers.values()) {
                    if (leftover != null && leftover.getAmount() > 0 && captured.location.getWorld() != null) {
                        captured.location.getWorld().dropItemNaturally(captured.location, leftover);
                    }
                }
            }
            if (experience > 0 && player.isOnline()) {
                player.giveExp(experience);
            }
            items.clear();
            experience = 0;
        }
    }

    /**
     * Pairs a captured stack with the location where it would have spawned, which is where
     * leftovers are dropped.
     */
    private static final class CapturedDrop {
        private final ItemStack item;
        private final Location location;

        private CapturedDrop(final ItemStack item, final Location location) {
            this.item = item;
            this.location = location;
        }
    }
}
