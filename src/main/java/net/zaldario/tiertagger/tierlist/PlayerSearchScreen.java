/*
 * Shows a searchable, filterable list of players from TierCache, with tier buttons on the left,
 * submode buttons on the right and a scrollbar beside the rows. The query, tierFilter, modeFilter
 * and scrollIndex fields survive each rebuild. Every state change resets or clamps scrollIndex and
 * calls method_41843, and method_25426 then recomputes visiblePlayers and recreates all buttons
 * from those fields. A refresh is requested once per instance; when it completes, the list is
 * redrawn on the client thread if this screen is still shown. Clicking a row opens
 * PlayerInfoScreen with this screen as parent.
 */
package net.zaldario.tiertagger.tierlist;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.zaldario.tiertagger.TierCache;
import net.zaldario.tiertagger.TierTagger;
import net.zaldario.tiertagger.model.MacePlayer;
import net.zaldario.tiertagger.model.MaceSubmode;
import net.zaldario.tiertagger.model.MaceTier;

public class PlayerSearchScreen extends class_437 {
    private static final int TIER_BUTTON_WIDTH = 56;
    private static final int MODE_BUTTON_WIDTH = 112;
    private static final int FILTER_HEIGHT = 20;
    private static final int FILTER_GAP = 4;
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_GAP = 3;
    private static final int ROW_WIDTH = 340;
    private static final int DONE_WIDTH = 180;
    private static final int REFRESH_WIDTH = 70;
    private static final int SCROLLBAR_WIDTH = 6;
    private static final int SCROLLBAR_GAP = 10;
    private static final int MODE_COLUMN_GAP = 28;

    private final class_437 parent;
    private class_342 search;

    /**
     * Restored into the search box each time method_25426 runs, so typed text survives rebuilds;
     * method_25393 compares the box against it to detect edits.
     */
    private String lastQuery = "";
    private String tierFilter = "All";
    private MaceSubmode modeFilter = MaceSubmode.OVERALL;
    private List<MacePlayer> visiblePlayers = List.of();
    /**
     * Index of the first player row drawn, kept within 0..maxScrollIndex().
     */
    private int scrollIndex = 0;
    private int listLeft;
    private int listTop;
    private int listBottom;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the cursor, so dragging keeps the thumb at the same point
     * under the mouse.
     */
    private int scrollbarGrabOffset;
    private CompletableFuture<Void> refreshFuture = CompletableFuture.completedFuture(null);
    /**
     * Set on the first method_25426 run, so later rebuilds of the same instance do not start
     * another refresh.
     */
    private boolean refreshRequested;

    public PlayerSearchScreen(class_437 parent) {
        super(class_2561.method_43470("Submodes Search"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Layout must come first, because the filter, row and scrollbar positions and the row
        // count are all derived from listLeft, listTop and listBottom.
        calculateLayout();

        int searchWidth = Math.min(320, ROW_WIDTH);
        int searchX = this.field_22789 / 2 - searchWidth / 2;
        search = new class_342(this.field_22793, searchX, 30, searchWidth, FILTER_HEIGHT, class_2561.method_43470("Search IGN"));
        search.method_1852(lastQuery);
        search.method_1880(32);
        this.method_37063(search);
        this.method_48265(search);

        // Not forced: uses refreshIfIdle, whereas the Refresh button forces TierCache.refresh.
        if (!refreshRequested) {
            refreshRequested = true;
            requestRefresh("gui open", false);
        }

        // Runs before addPlayerRows so the rows, and the clamp on scrollIndex, use the current
        // filters.
        rebuildResults();

        addTierFilters();
        addModeFilters();

        addPlayerRows();

        // only shown when there is room to the right of the search box
        int refreshX = Math.min(this.field_22789 - REFRESH_WIDTH - 8, searchX + searchWidth + 8);
        // Example: width 854 gives searchX 267 and refreshX min(776, 595) = 595 > 587, so the
        // button is shown; width 427 gives min(349, 381) = 349, which is not past 373, so it is
        // left out.
        if (refreshX > searchX + searchWidth) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> requestRefresh("gui button", true))
                    .method_46434(refreshX, 30, REFRESH_WIDTH, FILTER_HEIGHT)
                    .method_46431());
        }
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(this.field_22789 / 2 - DONE_WIDTH / 2, this.field_22790 - 30, DONE_WIDTH, FILTER_HEIGHT)
                .method_46431());
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Checked on each call: when the text differs, the query is stored, scrolling returns to
        // the top and the list is rebuilt.
        if (search != null && !search.method_1882().equals(lastQuery)) {
            lastQuery = search.method_1882();
            scrollIndex = 0;
            this.method_41843();
        }
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xD8080A10);
        context.method_27534(this.field_22793, class_2561.method_43470("Tier Tagger"), this.field_22789 / 2, 10, 0xFFFFFF);
        context.method_27535(this.field_22793, class_2561.method_43470(statusLine()), listLeft, 54, 0xD0D0D0);
        context.method_27535(this.field_22793, class_2561.method_43470("Players loaded: " + TierCache.size()), listLeft + 190, 54, 0xD0D0D0);
        super.method_25394(context, mouseX, mouseY, delta);

        // Drawn after the widgets so the scrollbar sits above them.
        renderScrollIndicator(context);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (insideList(mouseX, mouseY) && maxScrollIndex() > 0) {
            // Moves one row per event whatever the amount; a positive vertical amount gives signum
            // 1 and lowers the index toward the top.
            scrollIndex = clamp(scrollIndex - (int) Math.signum(verticalAmount), 0, maxScrollIndex());
            this.method_41843();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (insideScrollbar(click.comp_4798(), click.comp_4799()) && maxScrollIndex() > 0) {
            draggingScrollbar = true;
            int thumbY = scrollbarThumbY();
            int thumbHeight = scrollbarThumbHeight();
            // A press on the thumb keeps the grab point; a press elsewhere on the track centres
            // the thumb on the cursor and jumps there at once.
            if (click.comp_4799() >= thumbY && click.comp_4799() <= thumbY + thumbHeight) {
                scrollbarGrabOffset = (int) click.comp_4799() - thumbY;
            } else {
                scrollbarGrabOffset = thumbHeight / 2;
                updateScrollFromMouse((int) click.comp_4799());
            }
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (draggingScrollbar) {
            updateScrollFromMouse((int) click.comp_4799());
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(click);
    }

    private void calculateLayout() {
        listTop = 70;
        // Example: height 240 gives listBottom 206; the max keeps room for at least one row on
        // very short screens. listLeft minus 170 centres the 340-wide rows.
        listBottom = Math.max(listTop + ROW_HEIGHT, this.field_22790 - 34);
        listLeft = this.field_22789 / 2 - 170;
    }

    private void requestRefresh(String reason, boolean force) {
        refreshFuture = force ? TierCache.refresh(reason) : TierCache.refreshIfIdle(reason);
        // Runs on whatever thread completes the future, whether it succeeded or failed, so the
        // reset is handed back through execute and skipped if field_1755 no longer holds this
        // screen.
        refreshFuture.whenComplete((ignored, throwable) -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    if (this.field_22787.field_1755 == this) {
                        this.scrollIndex = 0;
                        this.method_41843();
                    }
                });
            }
        });
    }

    private String statusLine() {
        if (!refreshFuture.isDone()) {
            return "Last updated: refreshing...";
        }

        long lastSuccess = TierCache.getLastSuccessfulRefreshMillis();
        // No successful refresh yet: reports "never" if none has started, otherwise the cache's
        // own status text.
        if (lastSuccess <= 0L) {
            long started = TierCache.getLastRefreshStartedMillis();
            return started <= 0L ? "Last updated: never" : TierCache.getLastRefreshStatus();
        }

        long elapsedMillis = Math.max(0L, System.currentTimeMillis() - lastSuccess);
        // Whole minutes, rounded down: 150000 ms ago shows "2 min ago", anything under 60000 ms
        // shows "just now".
        long minutes = elapsedMillis / 60_000L;
        if (minutes <= 0L) {
            return "Last updated: just now";
        }

        return "Last updated: " + minutes + " min ago";
    }

    private void addTierFilters() {
        String[] tiers = {"All", "HT1", "LT1", "HT2", "LT2", "HT3", "LT3", "HT4", "LT4", "HT5", "LT5"};
        // Placed 12 pixels left of the rows, but never closer than 8 pixels to the screen edge.
        int x = Math.max(8, listLeft - TIER_BUTTON_WIDTH - 12);
        int y = listTop;
        for (String tier : tiers) {
            // The active filter is marked with a "> " prefix; the mark only moves after the
            // rebuild that the click triggers.
            this.method_37063(class_4185.method_46430(class_2561.method_43470((tier.equals(tierFilter) ? "> " : "") + tier), button -> {
                        tierFilter = tier;
                        scrollIndex = 0;
                        this.method_41843();
                    })
                    .method_46434(x, y, TIER_BUTTON_WIDTH, FILTER_HEIGHT)
                    .method_46431());
            y += FILTER_HEIGHT + FILTER_GAP;
        }
    }

    private void addModeFilters() {
        // orElseThrow makes opening the screen throw NoSuchElementException if byId lacks any of
        // these ids.
        List<MaceSubmode> modes = List.of(MaceSubmode.OVERALL, MaceSubmode.byId("lt_mace").orElseThrow(),
                MaceSubmode.byId("spear_mace").orElseThrow(), MaceSubmode.byId("ht_mace").orElseThrow(),
                MaceSubmode.byId("rocket_mace").orElseThrow(), MaceSubmode.byId("og_mace").orElseThrow(),
                MaceSubmode.byId("rod_mace").orElseThrow());
        int x = modeColumnX();
        int y = listTop;
        for (MaceSubmode mode : modes) {
            String label = mode.isOverall() ? "All Modes" : modeFilterLabel(mode);
            this.method_37063(class_4185.method_46430(class_2561.method_43470((mode.equals(modeFilter) ? "> " : "") + label), button -> {
                        modeFilter = mode;
                        scrollIndex = 0;
                        this.method_41843();
                    })
                    .method_46434(x, y, MODE_BUTTON_WIDTH, FILTER_HEIGHT)
                    .method_46431());
            y += FILTER_HEIGHT + FILTER_GAP;
        }
    }

    private void renderScrollIndicator(class_332 context) {
        int x = scrollbarX();
        context.method_25294(x - 1, listTop, x + SCROLLBAR_WIDTH + 1, listBottom, 0xCC000000);
        context.method_25294(x, listTop + 1, x + SCROLLBAR_WIDTH, listBottom - 1, 0xFF3A3A3A);

        int thumbHeight = scrollbarThumbHeight();
        int thumbY = scrollbarThumbY();
        context.method_25294(x, thumbY, x + SCROLLBAR_WIDTH, thumbY + thumbHeight, 0xFFBFBFBF);
    }

    private int modeColumnX() {
        // Example: listLeft 43 gives preferred 43 + 340 + 10 + 6 + 28 = 427; on a 427-wide screen
        // it is pulled back to 427 - 112 - 8 = 307.
        int preferred = listLeft + ROW_WIDTH + SCROLLBAR_GAP + SCROLLBAR_WIDTH + MODE_COLUMN_GAP;
        return Math.min(this.field_22789 - MODE_BUTTON_WIDTH - 8, preferred);
    }

    private void updateScrollFromMouse(int mouseY) {
        int maxScroll = maxScrollIndex();
        // At least 1 so the division below cannot be by zero when the thumb fills the track.
        int thumbTravel = Math.max(1, scrollbarTrackHeight() - scrollbarThumbHeight());
        int thumbTop = clamp(mouseY - scrollbarGrabOffset, listTop + 1, listTop + 1 + thumbTravel);
        // Maps the thumb position linearly onto 0..maxScroll. Example: mouse 140, grab 27, listTop
        // 70, travel 79, maxScroll 7: thumbTop 113, (113 - 71) * 7 / 79 = 3.72, rounded to 4.
        int next = Math.round((float) ((thumbTop - (listTop + 1)) * maxScroll) / thumbTravel);
        if (next != scrollIndex) {
            scrollIndex = clamp(next, 0, maxScroll);
            this.method_41843();
        }
    }

    private boolean insideScrollbar(double mouseX, double mouseY) {
        int x = scrollbarX();
        // Two pixels of slack on each side make the thin bar easier to hit.
        return mouseX >= x - 2 && mouseX <= x + SCROLLBAR_WIDTH + 2 && mouseY >= listTop && mouseY <= listBottom;
    }

    private int scrollbarX() {
        return listLeft + ROW_WIDTH + SCROLLBAR_GAP;
    }

    private int scrollbarTrackHeight() {
        // Track sits one pixel inside the list edges; at least 1 keeps later divisions defined.
        return Math.max(1, listBottom - listTop - 2);
    }

    private int scrollbarThumbHeight() {
        int maxScroll = maxScrollIndex();
        int trackHeight = scrollbarTrackHeight();
        if (maxScroll <= 0) {
            return trackHeight;
        }
        // Thumb size is the visible fraction of the list, at least 18 pixels. Example: track 134,
        // 5 visible rows, 12 players: 134 * 5 / 12 = 55.
        return Math.max(18, trackHeight * visibleRowCount() / Math.max(visibleRowCount(), visiblePlayers.size()));
    }

    private int scrollbarThumbY() {
        int maxScroll = maxScrollIndex();
        int thumbTravel = Math.max(0, scrollbarTrackHeight() - scrollbarThumbHeight());
        // Example: travel 79, scrollIndex 3, maxScroll 7: 79 * 3 / 7 = 33, so the thumb top is at
        // listTop + 34.
        return listTop + 1 + (maxScroll <= 0 ? 0 : thumbTravel * scrollIndex / maxScroll);
    }

    private String modeFilterLabel(MaceSubmode mode) {
        String icon = switch (mode.id()) {
            case "lt_mace" -> "\uea06";
            case "spear_mace" -> "\uea01";
            case "ht_mace" -> "\uea02";
            case "rocket_mace" -> "\uea03";
            case "og_mace" -> "\uea04";
            case "rod_mace" -> "\uea05";
            default -> "";
        };
        // Ids without an icon fall back to the title alone.
        return icon.isBlank() ? mode.title() : icon + " " + mode.title();
    }

    private void addPlayerRows() {
        int rowCount = visibleRowCount();

        int y = listTop;
        if (visiblePlayers.isEmpty()) {
            // A placeholder row with field_22763 set false takes the list's place when nothing
            // matches.
            class_4185 empty = class_4185.method_46430(class_2561.method_43470("No ranked players found"), button -> {
            }).method_46434(listLeft, y, ROW_WIDTH, ROW_HEIGHT).method_46431();
            empty.field_22763 = false;
            this.method_37063(empty);
            return;
        }

        // Only the slice from scrollIndex that fits is built, so scrolling means rebuilding these
        // buttons.
        int end = Math.min(visiblePlayers.size(), scrollIndex + rowCount);
        for (int i = scrollIndex; i < end; i++) {
            MacePlayer player = visiblePlayers.get(i);
            this.method_37063(class_4185.method_46430(TierTagger.formatPlayerSummary(player, modeFilter),
                            button -> this.field_22787.method_1507(new PlayerInfoScreen(this, player)))
                    .method_46434(listLeft, y, ROW_WIDTH, ROW_HEIGHT)
                    .method_46431());
            y += ROW_HEIGHT + ROW_GAP;
        }
    }

    private void rebuildResults() {
        MaceSubmode displayMode = modeFilter == null ? MaceSubmode.OVERALL : modeFilter;
        Comparator<MacePlayer> sorter;
        // With no filters, the order is points descending, then name ignoring case. Otherwise
        // comparableTier ascending comes first, with a missing tier sorting last, then points and
        // name.
        if (displayMode.isOverall() && "All".equals(tierFilter)) {
            sorter = Comparator.comparingInt(MacePlayer::points).reversed()
                    .thenComparing(MacePlayer::name, String.CASE_INSENSITIVE_ORDER);
        } else {
            sorter = Comparator.comparingInt((MacePlayer player) -> tierForFilter(player, displayMode)
                            .map(MaceTier::comparableTier)
                            .orElse(Integer.MAX_VALUE))
                    .thenComparing(Comparator.comparingInt(MacePlayer::points).reversed())
                    .thenComparing(MacePlayer::name, String.CASE_INSENSITIVE_ORDER);
        }
        // Players without a tier for the chosen mode are dropped, and a specific tier keeps only
        // those whose baseTier matches it, ignoring case.
        visiblePlayers = TierCache.searchPlayers(lastQuery, Integer.MAX_VALUE).stream()
                .filter(player -> tierForFilter(player, displayMode).isPresent())
                .filter(player -> "All".equals(tierFilter) || tierForFilter(player, displayMode)
                        .map(tier -> tier.baseTier().equalsIgnoreCase(tierFilter))
                        .orElse(false))
                .sorted(sorter)
                .toList();
        // The list may have shrunk, so the old scroll position is pulled back into range.
        scrollIndex = clamp(scrollIndex, 0, maxScrollIndex());
        if (TierTagger.getManager().getConfig().isDebugLogging()) {
            TierTagger.getLogger().info("Mace Submodes GUI filter: query='{}', tier='{}', mode='{}', matches={}",
                    lastQuery, tierFilter, displayMode.title(), visiblePlayers.size());
        }
    }

    private static Optional<MaceTier> tierForFilter(MacePlayer player, MaceSubmode mode) {
        // The overall mode goes through tierForDisplay, a specific submode through tierFor.
        return mode.isOverall() ? player.tierForDisplay(mode) : player.tierFor(mode);
    }

    private int visibleRowCount() {
        // Example: (206 - 70) / 25 = 5 rows; never below 1.
        return Math.max(1, (listBottom - listTop) / (ROW_HEIGHT + ROW_GAP));
    }

    private int maxScrollIndex() {
        // Example: 12 players and 5 rows allow indexes 0..7; lists that fit give 0, which disables
        // scrolling.
        return Math.max(0, visiblePlayers.size() - visibleRowCount());
    }

    private boolean insideList(double mouseX, double mouseY) {
        return mouseX >= listLeft && mouseX < listLeft + ROW_WIDTH && mouseY >= listTop && mouseY < listBottom;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
