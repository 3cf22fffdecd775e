/*
 * Decodes audio from HTTP URLs into 16-bit mono PCM frames by driving a lavaplayer manager whose
 * HTTP source checks every loaded URL, DNS result and outgoing request against the supplied
 * network policy. The constructor builds the probe list, the connection pool and the source
 * manager, and must finish before open is called. open loads one reference synchronously, rejects
 * anything that is not a single track, and returns a DecodedSource whose player is fed by listener
 * events. Playlist files are reduced to their first entry by PlaylistProbe, and Ogg streams are
 * decoded through ManagedOggProbe so that chained streams keep playing. close shuts the manager
 * and pool for all sources at once.
 */
package com.solraro.gadgetsandgizmos.lib.sound.stream;

import com.sedmelluq.discord.lavaplayer.container.MediaContainer;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetectionResult;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerHints;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerProbe;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerRegistry;
import com.sedmelluq.discord.lavaplayer.container.ogg.OggPacketInputStream;
import com.sedmelluq.discord.lavaplayer.container.ogg.OggTrackBlueprint;
import com.sedmelluq.discord.lavaplayer.container.ogg.OggTrackHandler;
import com.sedmelluq.discord.lavaplayer.container.ogg.OggTrackLoader;
import com.sedmelluq.discord.lavaplayer.format.Pcm16AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterfaceManager;
import com.sedmelluq.discord.lavaplayer.tools.io.SeekableInputStream;
import com.sedmelluq.discord.lavaplayer.tools.io.ThreadLocalHttpInterfaceManager;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.BaseAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.TrackMarker;
import com.sedmelluq.discord.lavaplayer.track.TrackMarkerHandler;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;

public final class LavaAudioDecoder implements AudioDecoder {
    private final DefaultAudioPlayerManager manager = new DefaultAudioPlayerManager();
    private final HttpAudioSourceManager http;
    private final HttpInterfaceManager connections;
    private final AudioStreamPolicy policy;
    /**
     * Read by open on caller threads after close may have run elsewhere, so it is volatile.
     */
    private volatile boolean closed;

    public LavaAudioDecoder(AudioStreamPolicy policy) {
        this.policy = policy;
        connections = new ThreadLocalHttpInterfaceManager(
                HttpClientTools.createSharedCookiesHttpBuilder()
                        .setRedirectStrategy(new HttpClientTools.NoRedirectsStrategy()),
                HttpClientTools.DEFAULT_REQUEST_CONFIG
        );
        // Two channels, 960 samples per chunk, little-endian 16-bit: each provided frame is 960 ×
        // 2 × 2 = 3840 bytes, which DecodedSource.poll checks for and reads in that byte order.
        manager.getConfiguration().setOutputFormat(new Pcm16AudioDataFormat(2, 48_000, 960, false));
        manager.setFrameBufferDuration(policy.bufferMillis());
        manager.setItemLoaderThreadPoolSize(2);
        // PlaylistProbe goes first so it sees playlists before any built-in probe. The stock M3U,
        // PLS and PLAIN probes are dropped, and the stock OGG probe is replaced, so those formats
        // are handled only by the classes below.
        List<MediaContainerProbe> probes = new ArrayList<>();
        probes.add(new PlaylistProbe(policy.playlistLimitBytes()));
        for (MediaContainer container : MediaContainer.values()) {
            if (container == MediaContainer.M3U
                    || container == MediaContainer.PLS
                    || container == MediaContainer.PLAIN) {
                continue;
            }
            probes.add(container == MediaContainer.OGG ? new ManagedOggProbe() : container.probe);
        }
        http = new HttpAudioSourceManager(new MediaContainerRegistry(probes)) {
            @Override
            public HttpInterface getHttpInterface() {
                // Requests always use the policy-configured pool, never the source manager's own
                // client.
                return connections.getInterface();
            }

            @Override
            public AudioItem loadItem(AudioPlayerManager owner, AudioReference reference) {
                // Checks every loaded target, including playlist entries, against the network policy.
                try {
                    // A malformed identifier makes URI.create throw, and that is wrapped in the
                    // same FriendlyException as a policy rejection.
                    policy.network().validate(URI.create(reference.identifier), false);
                } catch (Exception error) {
                    throw new FriendlyException("Audio URL is unavailable", FriendlyException.Severity.COMMON, error);
                }
                return super.loadItem(owner, reference);
            }
        };
        // The connection-request timeout bounds the wait for a pooled connection, and it uses the
        // same limit as connecting.
        connections.configureRequests(config -> RequestConfig.copy(config)
                .setConnectTimeout(policy.connectTimeoutMillis())
                .setConnectionRequestTimeout(policy.connectTimeoutMillis())
                .setSocketTimeout(policy.readTimeoutMillis())
                .build());
        connections.configureBuilder(builder -> builder
                .setMaxConnTotal(policy.maxStreams() * 2)
                .setMaxConnPerRoute(policy.maxStreams())
                .setDnsResolver(host -> {
                    InetAddress[] addresses = InetAddress.getAllByName(host);
                    for (InetAddress address : addresses) {
                        validateAddress(address);
                    }
                    return addresses;
                })
                .addInterceptorFirst((org.apache.http.HttpRequestInterceptor) (request, context) -> {
                    HttpHost host = HttpClientContext.adapt(context).getTargetHost();
                    policy.network().validate(URI.create(host.toURI()).resolve(request.getRequestLine().getUri()), false);
                    request.setHeader("Icy-MetaData", "0");
                }));
        manager.registerSourceManager(http);
    }

    /**
     * Wildcard and multicast addresses are always refused. Loopback, link-local, site-local and
     * 16-byte addresses whose first byte masks to 0xfc (first byte 0xfc or 0xfd) are refused only
     * when the policy disallows local connections.
     */
    private void validateAddress(InetAddress address) throws UnknownHostException {
        byte[] bytes = address.getAddress();
        boolean local = address.isAnyLocalAddress() || address.isMulticastAddress()
                || (!policy.network().allowLocalConnections()
                && (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc)));
        if (local) {
            // Thrown as UnknownHostException so the HTTP client treats the refusal as a failed
            // resolution.
            throw new UnknownHostException("Audio address is disallowed by the network policy");
        }
    }

    @Override
    public Source open(URI uri) throws Exception {
        if (closed) throw new IllegalStateException("Audio decoder is closed");
        AudioItem item = manager.loadItemSync(new AudioReference(uri.toString(), null));
        if (!(item instanceof AudioTrack track)) {
            throw new IOException("No supported audio at this URL");
        }
        // Checked again because close may have run during the blocking load.
        if (closed) throw new IllegalStateException("Audio decoder is closed");
        AudioPlayer player = manager.createPlayer();
        DecodedSource source = new DecodedSource(player, track);
        // The listener is attached before playTrack so no end or exception event can fire
        // unobserved.
        player.addListener(source);
        try {
            player.playTrack(track);
            return source;
        } catch (RuntimeException | LinkageError error) {
            player.destroy();
            throw error;
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        manager.shutdown();
        try {
            connections.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Bridges a lavaplayer player to Source: poll pulls frames from the player, and the listener
     * callbacks record end and error state for ended() and error().
     */
    private static final class DecodedSource extends AudioEventAdapter implements Source {
        private final AudioPlayer player;
        private final AudioStream.Info info;
        private volatile boolean ended;
        private volatile boolean closed;
        private volatile String error;

        DecodedSource(AudioPlayer player, AudioTrack track) {
            this.player = player;
            AudioTrackInfo data = track.getInfo();
            // Live streams report a length of -1 instead of the track's length value.
            info = new AudioStream.Info(data.title == null ? "" : data.title, data.uri, data.isStream ? -1L : data.length, data.isStream);
        }

        @Override
        public AudioStream.Info info() {
            return info;
        }

        @Override
        public AudioFrame poll() {
            if (closed) return null;
            com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame frame = player.provide();
            if (frame == null) return null;
            byte[] stereo = frame.getData();
            if (stereo.length != 3840) {
                throw new IllegalStateException("Decoder returned an incomplete stereo frame");
            }
            byte[] mono = new byte[1920];
            for (int input = 0, output = 0; input < stereo.length; input += 4, output += 2) {
                // Rebuilds little-endian shorts: the low byte is masked, the high byte keeps its
                // sign, so bytes 0x00, 0x80 give -32768.
                short left = (short) ((stereo[input] & 0xff) | (stereo[input + 1] << 8));
                short right = (short) ((stereo[input + 2] & 0xff) | (stereo[input + 3] << 8));
                // Summed as int so two 32767 samples give 65534 / 2 = 32767 without overflow.
                // Division rounds toward zero, so -3 and 0 give -1.
                int sample = (left + right) / 2;
                mono[output] = (byte) sample;
                mono[output + 1] = (byte) (sample >> 8);
            }
            return new AudioFrame(mono);
        }

        @Override
        public boolean ended() {
            return ended;
        }

        @Override
        public String error() {
            return error;
        }

        @Override
        public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason reason) {
            // Any end reason, including stop or cleanup, marks the source ended.
            ended = true;
        }

        @Override
        public void onTrackException(AudioPlayer player, AudioTrack track, FriendlyException exception) {
            // error is written before ended, so a caller that sees ended() true and then reads
            // error() sees the message.
            error = exception.getMessage();
            ended = true;
        }

        @Override
        public void onTrackStuck(AudioPlayer player, AudioTrack track, long thresholdMs) {
            // Records an error without ending, so the player may still resume and poll keeps
            // trying.
            error = "Audio decoder stopped producing frames";
        }

        @Override
        public void close() {
            closed = true;
            player.destroy();
        }
    }

    /**
     * Detects M3U and PLS playlists by their first 16 bytes or by the URL path, and refers the
     * loader to the first entry instead of creating a track.
     */
    private static final class PlaylistProbe implements MediaContainerProbe {
        private final int limit;

        PlaylistProbe(int limit) {
            this.limit = limit;
        }

        @Override
        public String getName() {
            return "bounded-playlist";
        }

        @Override
        public boolean matchesHints(MediaContainerHints hints) {
            // Never selected from hints; only content probing can pick this probe.
            return false;
        }

        @Override
        public MediaContainerDetectionResult probe(AudioReference reference, SeekableInputStream inputStream) throws IOException {
            long start = inputStream.getPosition();
            byte[] prefix = inputStream.readNBytes(16);
            // The stream is rewound so later probes see the original bytes if this one returns
            // null.
            inputStream.seek(start);
            String text = new String(prefix, StandardCharsets.UTF_8).stripLeading().replace("\uFEFF", "");
            boolean pls = text.toLowerCase(Locale.ROOT).startsWith("[playlist]");
            boolean m3u = text.startsWith("#EXTM3U") || text.startsWith("#EXTINF")
                    || text.startsWith("http://") || text.startsWith("https://");
            String path = URI.create(reference.identifier).getPath().toLowerCase(Locale.ROOT);
            // A matching extension alone is enough, so a playlist whose first bytes are
            // unrecognised is still parsed as M3U.
            if (!pls && !m3u && !path.endsWith(".m3u") && !path.endsWith(".m3u8") && !path.endsWith(".pls")) {
                return null;
            }
            // Reads one byte past the limit: with a limit of 4096, getting 4097 bytes proves the
            // file is larger.
            byte[] bytes = inputStream.readNBytes(limit + 1);
            if (bytes.length > limit) {
                return MediaContainerDetectionResult.unsupportedFormat(this, "Audio playlist exceeds " + limit + " bytes");
            }
            List<String> lines = Arrays.asList(new String(bytes, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\\R"));
            // Any line starting with #EXT-X- rejects the whole file, even when plain entries
            // appear earlier.
            if (lines.stream().anyMatch(line -> line.stripLeading().startsWith("#EXT-X-"))) {
                return MediaContainerDetectionResult.unsupportedFormat(this,
                        "Segmented HLS playlists are not supported; supply a direct audio stream or an M3U/PLS station playlist");
            }
            for (String line : lines) {
                String value = line.strip();
                if (pls) {
                    // PLS entries are taken only from FileN= lines.
                    if (!value.matches("(?i)File[0-9]+=.+")) continue;
                    value = value.substring(value.indexOf('=') + 1).strip();
                } else if (value.isEmpty() || value.startsWith("#")) {
                    continue;
                }
                URI next = URI.create(reference.identifier).resolve(value);
                return MediaContainerDetectionResult.refer(this, new AudioReference(next.toString(), null));
            }
            return MediaContainerDetectionResult.unsupportedFormat(this, "The audio playlist contains no stream URLs");
        }

        @Override
        public AudioTrack createTrack(
                String parameters, AudioTrackInfo trackInfo, SeekableInputStream inputStream
        ) {
            // Never called, because probe only ever returns null, refer or unsupported results.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Delegates detection to the stock OGG probe but re-issues a supported result under this
     * probe, so the loader calls this createTrack instead of the stock one.
     */
    private static final class ManagedOggProbe implements MediaContainerProbe {
        @Override
        public String getName() {
            return MediaContainer.OGG.probe.getName();
        }

        @Override
        public boolean matchesHints(MediaContainerHints hints) {
            return MediaContainer.OGG.probe.matchesHints(hints);
        }

        @Override
        public MediaContainerDetectionResult probe(AudioReference reference, SeekableInputStream inputStream) throws IOException {
            MediaContainerDetectionResult result = MediaContainer.OGG.probe.probe(reference, inputStream);
            // Null and unsupported results pass through unchanged, keeping the stock probe's
            // verdict.
            return result == null || !result.isSupportedFile() ? result
                    : MediaContainerDetectionResult.supportedFormat(this,
                    result.getContainerDescriptor().parameters, result.getTrackInfo());
        }

        @Override
        public AudioTrack createTrack(
                String parameters, AudioTrackInfo trackInfo, SeekableInputStream inputStream
        ) {
            return new BaseAudioTrack(trackInfo) {
                @Override
                public void process(LocalAudioTrackExecutor executor) throws Exception {
                    OggPacketInputStream packets = new OggPacketInputStream(inputStream, false);
                    // A stop ends the processing loop normally and only shows as the STOPPED
                    // marker state, so this marker records it.
                    boolean[] stopped = {false};
                    executor.addMarker(new TrackMarker(Long.MAX_VALUE,
                            state -> stopped[0] |= state == TrackMarkerHandler.MarkerState.STOPPED));
                    // Plays every chained logical stream in turn, until stopped.
                    for (OggTrackBlueprint blueprint = OggTrackLoader.loadTrackBlueprint(packets);
                         blueprint != null; blueprint = OggTrackLoader.loadTrackBlueprint(packets)) {
                        // Each handler is closed before the next blueprint is loaded from the same
                        // packet stream.
                        try (OggTrackHandler handler = blueprint.loadTrackHandler(packets)) {
                            handler.initialise(executor.getProcessingContext(), 0, 0);
                            executor.executeProcessingLoop(handler::provideFrames, handler::seekToTimecode, false);
                        }
                        if (stopped[0]) {
                            return;
                        }
                    }
                    // Called once after the last chained stream, not after each one.
                    executor.waitOnEnd();
                }
            };
        }
    }
}
