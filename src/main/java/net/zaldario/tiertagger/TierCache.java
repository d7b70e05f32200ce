/*
 * Keeps an in-memory table of ranked players with per-submode tiers, fills it from a local CSV
 * cache, a bundled CSV resource or an online source, and answers name lookups and searches against
 * it. refresh picks the online source: the paged rankings JSON API when the URL points at the
 * rankings site, otherwise a page that may name a CSV file through a CSV_URL assignment. Online
 * results are written back as CSV to the cache path and then swapped into PLAYERS through
 * replacePlayers, while status fields record timing, outcome and response size. Names are compared
 * in a normalized form, with a looser form as a second key so slightly different spellings still
 * resolve.
 */
package net.zaldario.tiertagger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zaldario.tiertagger.model.MacePlayer;
import net.zaldario.tiertagger.model.MaceSubmode;
import net.zaldario.tiertagger.model.MaceTier;

public class TierCache {

	/**
	 * Default source; liveSourceUrl also returns it for blank or outdated configured URLs.
	 */
	private static final String WEBSITE_URL = "https://www.playsakura.net/rankings";
	/**
	 * Number of entries requested per rankings API call, and the count assumed when a page omits
	 * it.
	 */
	private static final int SAKURA_PAGE_SIZE = 50;
	/**
	 * Caps the page chain at 100 requests so a server that always reports more pages cannot keep
	 * the fetch going; reaching the cap fails the refresh.
	 */
	private static final int MAX_SAKURA_PAGES = 100;
	/**
	 * Region is read by fixed position rather than by header name, matching the third column that
	 * toCacheCsv writes.
	 */
	private static final int REGION_COLUMN_INDEX = 2;
	/**
	 * A name-like token of 3 to 16 letters, digits or underscores; normalize keeps the longest
	 * such token.
	 */
	private static final Pattern IGN_PATTERN = Pattern.compile("[A-Za-z0-9_]{3,16}");
	/**
	 * A section sign or ampersand followed by one color or style code character in either case,
	 * e.g. "&c" or "§L".
	 */
	private static final Pattern FORMATTING_CODE = Pattern.compile("(?i)(?:§|&)[0-9A-FK-OR]");
	/**
	 * Captures the opening quote in group 1 and requires the same quote to close, so group 2 is
	 * the text between matching quotes.
	 */
	private static final Pattern CSV_URL_PATTERN = Pattern.compile("(?i)CSV_URL\\s*=\\s*([\"'])(.*?)\\1");
	/**
	 * Each player sits here under its strict name key and, when free, its relaxed key, so the
	 * values contain repeats that uniqueByName collapses.
	 */
	private static final Map<String, MacePlayer> PLAYERS = new ConcurrentHashMap<>();

	/**
	 * Starts completed so refreshIfIdle sees no running refresh before the first call.
	 */
	private static CompletableFuture<Void> refreshFuture = CompletableFuture.completedFuture(null);
	private static volatile long lastRefreshStartedMillis = 0L;
	private static volatile long lastSuccessfulRefreshMillis = 0L;
	private static volatile String lastRefreshStatus = "Not refreshed yet";
	/**
	 * Length in characters of the latest accepted response body; with paged fetches this is the
	 * last page, not the total.
	 */
	private static volatile int lastRawResponseLength = 0;

	private TierCache() {
	}

	public static void init() {
		// The bundled CSV is used only when no usable local cache exists and nothing is loaded
		// yet; the online refresh then starts in every case.
		if (!loadLocalCache() && PLAYERS.isEmpty()) {
			loadBundledFallback();
		}

		refresh("startup");
	}

	public static CompletableFuture<Void> refresh() {
		return refresh("manual");
	}

	public static CompletableFuture<Void> refreshIfIdle(String reason) {
		// Returns the in-flight future instead of starting a second overlapping fetch;
		// refresh(String) itself does not make this check.
		if (!refreshFuture.isDone()) {
			debug("Mace Submodes auto refresh skipped ({}): refresh already running", reason);
			return refreshFuture;
		}

		return refresh(reason);
	}

	public static CompletableFuture<Void> refresh(String reason) {
		String url = liveSourceUrl();
		lastRefreshStartedMillis = System.currentTimeMillis();
		lastRefreshStatus = "Refreshing...";
		TierTagger.getLogger().info("Mace Submodes refresh started ({})", reason);
		TierTagger.getLogger().info("Mace Submodes primary source URL: {}", url);

		// A URL containing the rankings site host uses the paged JSON API; any other URL goes
		// through the website-or-CSV path.
		CompletableFuture<ParsedRemote> onlineData = isSakuraSource(url)
			? fetchSakuraRankings()
			: fetchLegacySource(url);

		refreshFuture = onlineData
			.thenApply(remote -> {
				if (!remote.players().isEmpty()) {
					saveLocalCache(remote.cacheBody());
				}

				return remote.players();
			})
			.thenAccept(players -> {
				// An empty parse leaves the current table untouched and still counts as a finished
				// refresh rather than a failure.
				if (players.isEmpty()) {
					lastRefreshStatus = "Refresh kept old cache: parsed 0 players";
					TierTagger.getLogger().warn("Remote Mace Submodes parse returned 0 players; keeping {} existing rows", PLAYERS.size());
					return;
				}

				replacePlayers(players, "remote");
				lastSuccessfulRefreshMillis = System.currentTimeMillis();
				// Counts distinct strict names, not lookup keys, since PLAYERS holds up to two
				// keys per player.
				lastRefreshStatus = "Loaded " + uniqueByName().size() + " players";
				TierTagger.getLogger().info("Mace Submodes cache updated from online data");
				TierTagger.getLogger().info("Mace Submodes last refresh time: {}", Instant.now());
			})
			.exceptionally(t -> {
				lastRefreshStatus = "Refresh failed: " + rootMessage(t);
				TierTagger.getLogger().warn("Mace Submodes fetch/parse failed; keeping {} existing rows", PLAYERS.size(), t);
				// Loads the bundled data only if nothing is loaded at all; an existing table is
				// kept after a failed refresh.
				if (PLAYERS.isEmpty()) {
					loadBundledFallback();
				}
				return null;
			});

		return refreshFuture;
	}

	/**
	 * Issues one GET with a cache-busting parameter and no-cache headers, and completes with the
	 * body and the exact URL used; any status outside 200 to 299 makes the returned future fail
	 * with IllegalStateException.
	 */
	private static CompletableFuture<RemoteData> fetchFresh(String url, String label) {
		String freshUrl = withCacheBuster(url);
		TierTagger.getLogger().info("Mace Submodes fetch URL ({}): {}", label, freshUrl);
		HttpRequest request = HttpRequest.newBuilder(URI.create(freshUrl))
			.header("Accept", "application/json, text/plain, */*")
			.header("User-Agent", "Submodes-Tier-Tagger/2.5.1")
			.header("Cache-Control", "no-cache, no-store, max-age=0")
			.header("Pragma", "no-cache")
			.header("Expires", "0")
			.GET()
			.build();

		return TierTagger.getClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
			.thenApply(response -> {
				TierTagger.getLogger().info("Mace Submodes response status ({}): {}", label, response.statusCode());
				if (response.statusCode() < 200 || response.statusCode() >= 300) {
					throw new IllegalStateException("Unexpected Mace Submodes " + label + " status " + response.statusCode());
				}

				lastRawResponseLength = response.body().length();
				TierTagger.getLogger().info("Mace Submodes raw response length ({}): {}", label, lastRawResponseLength);
				return new RemoteData(response.body(), freshUrl);
			});
	}

	/**
	 * Blank or missing config yields the default site; configured URLs on two older hosts are also
	 * mapped to it, and any other value is used as given.
	 */
	private static String liveSourceUrl() {
		String configured = TierTagger.getManager().getConfig().getDataUrl();
		if (configured == null || configured.isBlank()) {
			return WEBSITE_URL;
		}

		// older data sources are redirected to the current rankings site
		if (configured.contains("mace-submodes.pages.dev") || configured.contains("docs.google.com/spreadsheets")) {
			return WEBSITE_URL;
		}

		return configured;
	}

	private static boolean isSakuraSource(String url) {
		// Case-insensitive host check; null counts as not the rankings site.
		return url != null && url.toLowerCase(Locale.ROOT).contains("playsakura.net");
	}

	/**
	 * Fetches the configured page, and if its body assigns a CSV_URL string, fetches that URL too;
	 * otherwise the first body itself is parsed as CSV. The body that was parsed is also the text
	 * saved as the cache.
	 */
	private static CompletableFuture<ParsedRemote> fetchLegacySource(String url) {
		return fetchFresh(url, "website")
			.thenCompose(remote -> {
				Optional<String> csvUrl = extractCsvUrl(remote.body(), remote.url());
				if (csvUrl.isPresent()) {
					TierTagger.getLogger().info("Mace Submodes website CSV source: {}", csvUrl.get());
					return fetchFresh(csvUrl.get(), "csv");
				}

				return CompletableFuture.completedFuture(remote);
			})
			.thenApply(remote -> new ParsedRemote(parseCsv(remote.body(), "remote"), remote.body()));
	}

	private static CompletableFuture<ParsedRemote> fetchSakuraRankings() {
		TierTagger.getLogger().info("Mace Submodes using Sakura rankings API: {}", TierTagger.getManager().getConfig().getSakuraApiUrl());
		return fetchSakuraPage(0, 0, new ArrayList<>());
	}

	/**
	 * Fetches pages one after another by chaining futures and appending into the shared players
	 * list; the chain ends when a page reports no more data or returns no players, and the
	 * collected rows are then turned into cache CSV.
	 */
	private static CompletableFuture<ParsedRemote> fetchSakuraPage(int from, int page, List<MacePlayer> players) {
		if (page >= MAX_SAKURA_PAGES) {
			// Beyond the first page this runs inside the previous page's thenCompose, so the
			// exception surfaces as a failed future.
			throw new IllegalStateException("Sakura rankings exceeded " + MAX_SAKURA_PAGES + " pages");
		}

		String url = TierTagger.getManager().getConfig().getSakuraApiUrl() + "?from=" + from + "&count=" + SAKURA_PAGE_SIZE;
		return fetchFresh(url, "Sakura page " + (page + 1))
			.thenCompose(remote -> {
				SakuraPage parsed = parseSakuraPage(remote.body());
				players.addAll(parsed.players());
				TierTagger.getLogger().info(
					"Mace Submodes Sakura page {} loaded {} players (total={}, hasMore={})",
					page + 1,
					parsed.players().size(),
					players.size(),
					parsed.hasMore()
				);

				// Stopping on an empty page also ends the chain when hasMore stays true.
				if (parsed.hasMore() && !parsed.players().isEmpty()) {
					// The next offset uses the larger of the reported count and the rows received,
					// e.g. from=0, count=50 with 50 players gives 50; from=100, count=20 with 50
					// players gives 150.
					int nextFrom = parsed.from() + Math.max(parsed.count(), parsed.players().size());
					return fetchSakuraPage(nextFrom, page + 1, players);
				}

				// List.copyOf snapshots the accumulated list so the result does not share the
				// mutable buffer.
				return CompletableFuture.completedFuture(new ParsedRemote(List.copyOf(players), toCacheCsv(players)));
			});
	}

	/**
	 * Any exception, including a missing players array or malformed JSON, is rethrown as one
	 * IllegalStateException with the cause attached, which fails the refresh.
	 */
	private static SakuraPage parseSakuraPage(String json) {
		try {
			JsonObject root = JsonParser.parseString(json).getAsJsonObject();
			int from = integer(root, "from", 0);
			int count = integer(root, "count", SAKURA_PAGE_SIZE);
			// A missing hasMore means this is the last page.
			boolean hasMore = root.has("hasMore") && root.get("hasMore").getAsBoolean();
			List<MacePlayer> players = new ArrayList<>();

			if (!root.has("players") || !root.get("players").isJsonArray()) {
				throw new IllegalStateException("Sakura response did not contain a players array");
			}

			for (JsonElement element : root.getAsJsonArray("players")) {
				// Non-object entries are skipped without logging.
				if (!element.isJsonObject()) {
					continue;
				}

				JsonObject data = element.getAsJsonObject();
				String name = string(data, "name");
				if (name.isBlank()) {
					debug("Skipping Sakura ranking with blank IGN");
					continue;
				}

				MacePlayer.Builder builder = MacePlayer.builder()
					.name(name)
					.region(string(data, "region"))
					.points(String.valueOf(integer(data, "points", 0)));

				// Ranking keys MaceSubmode does not recognize are ignored; each recognized one
				// contributes its "raw" text as the tier.
				if (data.has("rankings") && data.get("rankings").isJsonObject()) {
					for (Map.Entry<String, JsonElement> ranking : data.getAsJsonObject("rankings").entrySet()) {
						if (!ranking.getValue().isJsonObject()) {
							continue;
						}

						MaceSubmode.bySourceName(ranking.getKey()).ifPresent(mode -> {
							String raw = string(ranking.getValue().getAsJsonObject(), "raw");
							builder.tier(mode, raw);
						});
					}
				}

				MacePlayer player = builder.build();
				// Players left with no tiers after building are dropped.
				if (!player.tiers().isEmpty()) {
					players.add(player);
				} else {
					debug("Skipping Sakura player {}: no valid tiers", name);
				}
			}

			return new SakuraPage(from, count, hasMore, players);
		} catch (Exception e) {
			throw new IllegalStateException("Could not parse Sakura rankings JSON", e);
		}
	}

	/**
	 * Returns the fallback when the key is absent, JSON null, or not convertible to an int, e.g. a
	 * non-numeric string.
	 */
	private static int integer(JsonObject object, String key, int fallback) {
		try {
			return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : fallback;
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Same approach for strings: absent, null or non-primitive values such as objects give "".
	 */
	private static String string(JsonObject object, String key) {
		try {
			return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
		} catch (Exception ignored) {
			return "";
		}
	}

	/**
	 * Returns the trimmed text of the first CSV_URL = "..." or '...' assignment in the body; when
	 * none is found it warns only if the body looks like HTML, since a plain body is then parsed
	 * as the CSV itself.
	 */
	private static Optional<String> extractCsvUrl(String body, String sourceUrl) {
		if (body == null || body.isBlank()) {
			return Optional.empty();
		}

		Matcher matcher = CSV_URL_PATTERN.matcher(body);
		if (matcher.find()) {
			return Optional.of(matcher.group(2).trim());
		}

		if (body.contains("<html") || body.contains("<script")) {
			TierTagger.getLogger().warn("Mace Submodes website response from {} did not expose CSV_URL", sourceUrl);
		}

		return Optional.empty();
	}

	// appends a timestamp parameter so intermediate caches don't serve stale data
	private static String withCacheBuster(String url) {
		// Picks the separator by whether a query string exists, e.g. "a?from=0" becomes
		// "a?from=0&t=..." and "a" becomes "a?t=...".
		String separator = url.contains("?") ? "&" : "?";
		return url + separator + "t=" + System.currentTimeMillis();
	}

	public static CompletableFuture<Void> getRefreshFuture() {
		return refreshFuture;
	}

	public static long getLastSuccessfulRefreshMillis() {
		return lastSuccessfulRefreshMillis;
	}

	public static long getLastRefreshStartedMillis() {
		return lastRefreshStartedMillis;
	}

	public static String getLastRefreshStatus() {
		return lastRefreshStatus;
	}

	public static int getLastRawResponseLength() {
		return lastRawResponseLength;
	}

	/**
	 * Tries the strict key first, then the relaxed key, so an exact name beats a loose match.
	 */
	public static Optional<MacePlayer> findPlayer(String name) {
		if (name == null || name.isBlank()) {
			return Optional.empty();
		}

		return Optional.ofNullable(PLAYERS.get(normalize(name)))
			.or(() -> Optional.ofNullable(PLAYERS.get(relaxedNormalize(name))));
	}

	/**
	 * A blank query matches every player; otherwise a player matches on a substring of the strict
	 * or relaxed name, or on namesAlmostMatch. Results are sorted by points descending, then name
	 * case-insensitively, and cut to limit; a negative limit makes Stream.limit throw.
	 */
	public static List<MacePlayer> searchPlayers(String query, int limit) {
		String normalized = normalize(query);
		String relaxed = relaxedNormalize(query);
		return uniquePlayers().stream()
			.filter(player -> normalized.isBlank()
				|| normalize(player.name()).contains(normalized)
				|| relaxedNormalize(player.name()).contains(relaxed)
				|| namesAlmostMatch(relaxedNormalize(player.name()), relaxed))
			.sorted(Comparator.comparingInt(MacePlayer::points).reversed()
				.thenComparing(MacePlayer::name, String.CASE_INSENSITIVE_ORDER))
			.limit(limit)
			.toList();
	}

	public static List<MacePlayer> players() {
		return uniquePlayers().stream()
			.sorted(Comparator.comparingInt(MacePlayer::points).reversed()
				.thenComparing(MacePlayer::name, String.CASE_INSENSITIVE_ORDER))
			.toList();
	}

	/**
	 * Counts distinct players, not lookup keys.
	 */
	public static int size() {
		return uniqueByName().size();
	}

	/**
	 * Clears the table only; the cache file and status fields are untouched.
	 */
	public static void clearCache() {
		PLAYERS.clear();
	}

	/**
	 * Columns are found by header name, falling back to positions 3 for the name and 4 for points,
	 * and every header MaceSubmode recognizes becomes a tier column. Rows with a blank name or no
	 * resulting tiers are skipped, and rows sharing a strict name are merged.
	 */
	private static List<MacePlayer> parseCsv(String csv, String source) {
		List<List<String>> rows = parseRows(csv);
		if (rows.isEmpty()) {
			TierTagger.getLogger().warn("Mace Submodes {} CSV had no rows", source);
			return List.of();
		}

		List<String> headers = rows.getFirst();
		Map<String, Integer> columns = new HashMap<>();
		Map<MaceSubmode, Integer> modeColumns = new HashMap<>();
		for (int i = 0; i < headers.size(); i++) {
			String header = headers.get(i);
			if (!header.isBlank()) {
				columns.put(header, i);
				// The loop index is copied into an effectively final local so the lambda can
				// capture it.
				int columnIndex = i;
				MaceSubmode.bySourceName(header).ifPresent(mode -> modeColumns.put(mode, columnIndex));
			}
		}

		int nameIndex = columns.getOrDefault("Username", 3);
		int pointsIndex = columns.getOrDefault("Points", 4);
		TierTagger.getLogger().info("Mace Submodes {} CSV headers: name={}, points={}, columns={}", source, nameIndex, pointsIndex, columns.keySet());
		Map<String, MacePlayer> players = new HashMap<>();
		Map<String, Integer> modeCounts = new HashMap<>();
		int malformed = 0;
		int duplicates = 0;

		for (int i = 1; i < rows.size(); i++) {
			List<String> row = rows.get(i);
			String name = cell(row, nameIndex);
			if (name.isBlank()) {
				malformed++;
				debug("Skipping row {} from {}: blank IGN", i + 1, source);
				continue;
			}

			MacePlayer.Builder builder = MacePlayer.builder()
				.name(name)
				.region(cell(row, REGION_COLUMN_INDEX))
				.points(cell(row, pointsIndex));
			for (Map.Entry<MaceSubmode, Integer> entry : modeColumns.entrySet()) {
				String raw = cell(row, entry.getValue());
				if (!raw.isBlank()) {
					// Valid tiers are only counted per mode for the log; the raw text is handed to
					// the builder either way.
					MaceTier.parse(raw).ifPresentOrElse(
						ignored -> modeCounts.merge(entry.getKey().title(), 1, Integer::sum),
						() -> debug("Skipping malformed tier for {} in {}: '{}'", name, entry.getKey().title(), raw)
					);
				}
				builder.tier(entry.getKey(), raw);
			}
			MacePlayer player = builder.build();
			if (!player.tiers().isEmpty()) {
				String key = normalize(player.name());
				// A repeated strict name merges into the earlier player instead of replacing it;
				// put returns the earlier value, which counts the duplicate.
				MacePlayer previous = players.put(key, players.containsKey(key) ? players.get(key).mergedWith(player) : player);
				if (previous != null) {
					duplicates++;
				}
			} else {
				malformed++;
				debug("Skipping {} from {}: points={}, no valid tiers", name, source, cell(row, pointsIndex));
			}
		}

		TierTagger.getLogger().info("Mace Submodes {} parsed {} unique ranked players", source, players.size());
		TierTagger.getLogger().info("Mace Submodes {} duplicates removed: {}", source, duplicates);
		TierTagger.getLogger().info("Mace Submodes {} malformed/skipped entries: {}", source, malformed);
		modeCounts.forEach((mode, count) -> TierTagger.getLogger().info("Mace Submodes {} count: {}", mode, count));
		return new ArrayList<>(players.values());
	}

	/**
	 * Reads the CSV shipped inside the jar; a missing resource or any parse error is only logged,
	 * and an empty result leaves the current table alone.
	 */
	private static void loadBundledFallback() {
		TierTagger.getLogger().info("Loading bundled Mace Submodes fallback data");
		try (InputStream stream = TierCache.class.getResourceAsStream("/assets/macesubmodestiertagger/mace-submodes.csv")) {
			if (stream == null) {
				TierTagger.getLogger().warn("Bundled Mace Submodes fallback CSV is missing");
				return;
			}

			List<MacePlayer> players = parseCsv(new String(stream.readAllBytes(), StandardCharsets.UTF_8), "bundled");
			if (!players.isEmpty()) {
				replacePlayers(players, "bundled");
			}
		} catch (Exception e) {
			TierTagger.getLogger().warn("Failed to load bundled Mace Submodes tiers", e);
		}
	}

	/**
	 * Returns true only when the cache file exists and yields at least one player, which tells
	 * init to skip the bundled data.
	 */
	private static boolean loadLocalCache() {
		Path path = TierTagger.getTierCachePath();
		if (path == null || !Files.isRegularFile(path)) {
			return false;
		}

		TierTagger.getLogger().info("Loading cached Mace Submodes tier data from {}", path);
		try {
			List<MacePlayer> players = parseCsv(Files.readString(path, StandardCharsets.UTF_8), "cache");
			if (players.isEmpty()) {
				TierTagger.getLogger().warn("Cached Mace Submodes data had no players");
				return false;
			}

			replacePlayers(players, "cache");
			TierTagger.getLogger().info("Mace Submodes cache loaded: {} unique players", players.size());
			lastRefreshStatus = "Loaded cache: " + players.size() + " players";
			return true;
		} catch (Exception e) {
			TierTagger.getLogger().warn("Failed to load cached Mace Submodes data", e);
			return false;
		}
	}

	/**
	 * Creates parent directories as needed and overwrites the whole file; write failures are
	 * logged and do not fail the refresh.
	 */
	private static void saveLocalCache(String csv) {
		Path path = TierTagger.getTierCachePath();
		if (path == null) {
			return;
		}

		try {
			Files.createDirectories(path.getParent());
			Files.writeString(path, csv, StandardCharsets.UTF_8);
			TierTagger.getLogger().info("Mace Submodes cache saved: {}", path);
		} catch (IOException e) {
			TierTagger.getLogger().warn("Failed to save cached Mace Submodes data", e);
		}
	}

	/**
	 * Writes Rank,UUID,Region,Username,Points plus one column per non-overall submode title, then
	 * one row per player sorted by points descending and name. The UUID column holds the
	 * normalized name; Region, Username and Points land at indexes 2, 3 and 4, the positions
	 * parseCsv falls back to.
	 */
	private static String toCacheCsv(List<MacePlayer> players) {
		List<MaceSubmode> modes = MaceSubmode.ALL.stream()
			.filter(mode -> !mode.isOverall())
			.toList();

		StringBuilder csv = new StringBuilder("Rank,UUID,Region,Username,Points");
		for (MaceSubmode mode : modes) {
			csv.append(',').append(csvCell(mode.title()));
		}
		csv.append('\n');

		List<MacePlayer> sorted = players.stream()
			.sorted(Comparator.comparingInt(MacePlayer::points).reversed()
				.thenComparing(MacePlayer::name, String.CASE_INSENSITIVE_ORDER))
			.toList();

		for (int i = 0; i < sorted.size(); i++) {
			MacePlayer player = sorted.get(i);
			csv.append(i + 1).append(',')
				.append(csvCell(normalize(player.name()))).append(',')
				.append(csvCell(player.region())).append(',')
				.append(csvCell(player.name())).append(',')
				.append(player.points());

			for (MaceSubmode mode : modes) {
				// Missing tiers become empty cells so every row has the same column count.
				csv.append(',').append(csvCell(player.tierFor(mode).map(TierCache::cacheTierText).orElse("")));
			}

			csv.append('\n');
		}

		return csv.toString();
	}

	/**
	 * Adds the peak only when it is set and differs from the base tier, giving the display text
	 * followed by " (Peak X)".
	 */
	private static String cacheTierText(MaceTier tier) {
		String text = tier.display();
		if (tier.peakTier() != null && !tier.peakTier().equals(tier.baseTier())) {
			text += " (Peak " + tier.peakTier() + ")";
		}
		return text;
	}

	/**
	 * Quotes a value only when it holds a comma, quote or line break, doubling inner quotes, e.g.
	 * say "hi" becomes "say ""hi""" and a,b becomes "a,b"; null becomes an empty cell.
	 */
	private static String csvCell(String value) {
		String safe = value == null ? "" : value;
		if (!safe.contains(",") && !safe.contains("\"") && !safe.contains("\n") && !safe.contains("\r")) {
			return safe;
		}

		return "\"" + safe.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Merges the incoming players by strict name, swaps them into PLAYERS, and logs added and
	 * updated counts against the previous table. Callers pass non-empty lists, which the example
	 * lookup relies on: an empty list would make iterator().next() throw NoSuchElementException.
	 */
	private static void replacePlayers(List<MacePlayer> players, String source) {
		Map<String, MacePlayer> before = uniqueByName();
		Map<String, MacePlayer> unique = new HashMap<>();
		int duplicates = 0;

		for (MacePlayer player : players) {
			String key = normalize(player.name());
			if (unique.containsKey(key)) {
				duplicates++;
				unique.put(key, unique.get(key).mergedWith(player));
			} else {
				unique.put(key, player);
			}
		}

		// each player is indexed under the strict form of the name, and under the relaxed form while that key is free; strict keys win
		Map<String, MacePlayer> next = new HashMap<>();
		for (MacePlayer player : unique.values()) {
			next.put(normalize(player.name()), player);
			next.putIfAbsent(relaxedNormalize(player.name()), player);
		}

		// Adding the new entries before dropping stale keys means a key present in both tables
		// never disappears, so concurrent lookups never see an empty map mid-swap.
		PLAYERS.putAll(next);
		PLAYERS.keySet().retainAll(next.keySet());

		int added = 0;
		int updated = 0;
		for (Map.Entry<String, MacePlayer> entry : unique.entrySet()) {
			// Compared by strict name key; a player counts as updated when equals reports a
			// difference.
			MacePlayer old = before.get(entry.getKey());
			if (old == null) {
				added++;
			} else if (!old.equals(entry.getValue())) {
				updated++;
			}
		}

		MacePlayer example = unique.values().iterator().next();
		String tier = example.highestTier().map(MaceTier::display).orElse("none");
		TierTagger.getLogger().info("Loaded {} unique Mace Submodes players from {} ({} lookup keys)", unique.size(), source, PLAYERS.size());
		TierTagger.getLogger().info("Mace Submodes {} changes: added={}, updated={}", source, added, updated);
		TierTagger.getLogger().info("Mace Submodes duplicates removed while indexing: {}", duplicates);
		TierTagger.getLogger().info("Example Mace Submodes player: {} -> {}", example.name(), tier);
		unique.values().stream()
			.sorted(Comparator.comparing(MacePlayer::name, String.CASE_INSENSITIVE_ORDER))
			.limit(3)
			.forEach(player -> TierTagger.getLogger().info(
				"Example parsed Mace Submodes row: {} points={} tier={}",
				player.name(),
				player.points(),
				player.highestTier().map(MaceTier::display).orElse("none")
			));
		// Logs whether three fixed sample names resolve, exercising both strict and relaxed keys.
		findPlayer("Samplenames").ifPresent(player -> TierTagger.getLogger().info("Test lookup Samplenames matched {}", player.name()));
		findPlayer("Samplenamez").ifPresent(player -> TierTagger.getLogger().info("Test lookup Samplenamez matched {}", player.name()));
		findPlayer("ExampleUser").ifPresent(player -> TierTagger.getLogger().info(
			"Test lookup ExampleUser matched {} -> {}",
			player.name(),
			player.highestTier().map(MaceTier::display).orElse("none")
		));
	}

	private static List<MacePlayer> uniquePlayers() {
		return new ArrayList<>(uniqueByName().values());
	}

	/**
	 * Because each player appears under up to two keys, merging by strict name collapses those
	 * repeats into one entry per player.
	 */
	private static Map<String, MacePlayer> uniqueByName() {
		Map<String, MacePlayer> unique = new HashMap<>();
		for (MacePlayer player : PLAYERS.values()) {
			unique.merge(normalize(player.name()), player, MacePlayer::mergedWith);
		}
		return unique;
	}

	/**
	 * Logs at info level only when debug logging is on; the null check avoids failing before the
	 * manager exists.
	 */
	private static void debug(String message, Object... args) {
		if (TierTagger.getManager() != null && TierTagger.getManager().getConfig().isDebugLogging()) {
			TierTagger.getLogger().info(message, args);
		}
	}

	/**
	 * Splits CSV text into rows of trimmed cells, honoring double quotes: inside quotes commas and
	 * line breaks are kept, and a doubled quote yields one literal quote. CRLF, lone CR and LF all
	 * end a row, and rows whose cells are all blank are dropped.
	 */
	private static List<List<String>> parseRows(String csv) {
		List<List<String>> rows = new ArrayList<>();
		List<String> row = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;

		for (int i = 0; i < csv.length(); i++) {
			char c = csv.charAt(i);
			if (c == '"') {
				if (quoted && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == ',' && !quoted) {
				row.add(cell.toString().trim());
				cell.setLength(0);
			} else if ((c == '\n' || c == '\r') && !quoted) {
				// Skips the LF of a CRLF pair so it does not produce an extra blank row.
				if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
					i++;
				}
				row.add(cell.toString().trim());
				cell.setLength(0);
				if (row.stream().anyMatch(s -> !s.isBlank())) {
					rows.add(List.copyOf(row));
				}
				row.clear();
			} else {
				cell.append(c);
			}
		}

		// Flushes the last row when the text does not end with a line break.
		row.add(cell.toString().trim());
		if (row.stream().anyMatch(s -> !s.isBlank())) {
			rows.add(List.copyOf(row));
		}

		return rows;
	}

	/**
	 * Out-of-range indexes, including the fallback columns on short rows, give "" instead of
	 * throwing.
	 */
	private static String cell(List<String> row, int index) {
		return index >= 0 && index < row.size() ? row.get(index) : "";
	}

	public static String normalizeForLookup(String value) {
		return normalize(value);
	}

	/**
	 * Removes formatting codes, e.g. "&cRed §lName" becomes "Red Name"; null becomes "".
	 */
	public static String stripMinecraftFormatting(String value) {
		return value == null ? "" : FORMATTING_CODE.matcher(value).replaceAll("");
	}

	// picks the longest IGN-like token and lowercases it
	private static String normalize(String value) {
		if (value == null) {
			return "";
		}

		String cleaned = stripMinecraftFormatting(value);
		Matcher matcher = IGN_PATTERN.matcher(cleaned);
		String best = "";
		while (matcher.find()) {
			String candidate = matcher.group();
			if (candidate.length() > best.length()) {
				best = candidate;
			}
		}

		// When no token matches, the whole cleaned text is used, e.g. "ab" stays "ab"; for
		// "§a[VIP] Steve_123" the tokens are VIP and Steve_123, so the result is "steve_123".
		return (best.isBlank() ? cleaned : best).trim().toLowerCase(Locale.ROOT);
	}

	// ignores underscores and treats a trailing 'z' as 's'
	private static String relaxedNormalize(String value) {
		// e.g. "Foo_Barz" normalizes to "foo_barz", loses underscores to "foobarz", and ends as
		// "foobars".
		String normalized = normalize(value).replace("_", "");
		if (normalized.endsWith("z")) {
			return normalized.substring(0, normalized.length() - 1) + "s";
		}

		return normalized;
	}

	// equal names, or names of the same length (at least 5) differing only in the last character
	private static boolean namesAlmostMatch(String player, String query) {
		if (player.isBlank() || query.isBlank()) {
			return false;
		}

		if (player.equals(query)) {
			return true;
		}

		// e.g. "abcde" and "abcdx" match, while "abcd" and "abcx" do not since their length is
		// below 5.
		return player.length() == query.length()
			&& player.length() >= 5
			&& player.substring(0, player.length() - 1).equals(query.substring(0, query.length() - 1));
	}

	/**
	 * Walks to the innermost cause so wrappers such as CompletionException do not hide the real
	 * error, returning its simple class name plus message when one exists, e.g.
	 * "IllegalStateException: Unexpected Mace Submodes csv status 503".
	 */
	private static String rootMessage(Throwable throwable) {
		Throwable current = throwable;
		while (current.getCause() != null) {
			current = current.getCause();
		}

		String message = current.getMessage();
		return current.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
	}

	/**
	 * Response body plus the URL actually requested, cache parameter included, used in warnings.
	 */
	private record RemoteData(String body, String url) {
	}

	/**
	 * Parsed players together with the CSV text to save as the local cache.
	 */
	private record ParsedRemote(List<MacePlayer> players, String cacheBody) {
	}

	/**
	 * from and count as reported by the API, used to compute the next offset.
	 */
	private record SakuraPage(int from, int count, boolean hasMore, List<MacePlayer> players) {
	}
}
