/*
 * Tests the two documentation sources with inputs held in memory. The bundled source reads files
 * through a function from name to stream, and the wiki source reads through a function from URI to
 * a future download. The assertions pin which pages are listed, their order and titles, how the
 * first node of a page parses, how relative links and asset paths become URIs, and which inputs
 * are refused. A missing entry becomes a null stream or a future failed with an IOException.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.documentation.BundledDocumentationSource;
import com.solraro.gadgetsandgizmos.lib.documentation.DocumentationSource.Page;
import com.solraro.gadgetsandgizmos.lib.documentation.GitHubWikiSource;
import com.solraro.gadgetsandgizmos.lib.documentation.RemoteResources;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;

/** The documentation browser's sources: the bundled index.json set and a wiki read through a fetch function. */
class DocumentationSourcesTest {
    private static InputStream text(String value) {
        // Returns null for a name not in the map, which the bundled source has to treat as a file
        // that does not ship.
        return value == null ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void bundledIndexListsOnlyPagesThatShip() throws Exception {
        // Three index entries; gone.md has no file in the map.
        Map<String, String> files = Map.of(
            "/docs/en/index.json", "{\"version\":\"2\",\"pages\":[{\"id\":\"getting-started\",\"file\":\"start.md\"},"
                + "{\"id\":\"Missing\",\"file\":\"gone.md\"},{\"id\":\"Setup Guide\",\"title\":\"Setup\",\"file\":\"setup.md\"}]}",
            "/docs/en/start.md", "# Start\n\nSee [setup](Setup_Guide.md#power).",
            "/docs/en/setup.md", "# Setup");
        // The folder is given with backslashes and a trailing slash, yet lookups still hit
        // "/docs/en/...", so the source normalizes it to forward slashes with one leading slash
        // and no doubled separator.
        BundledDocumentationSource source = new BundledDocumentationSource(name -> text(files.get(name)), "\\docs\\en/");
        List<Page> pages = source.pages().get().pages();
        // "Missing" is dropped because its file does not ship; the others keep the index's order.
        assertEquals(List.of("getting-started", "Setup Guide"), pages.stream().map(Page::id).toList());
        // An entry with no title takes its id, with hyphens turned into spaces.
        assertEquals("getting started", pages.get(0).title());
        // The version is taken from the index's version field.
        assertEquals("2", source.version());
        // The first node of start.md is its heading, "Start".
        assertEquals("Start", source.load(pages.get(0)).get().document().nodes().get(0).plainText());
        // A link to another page is rewritten to that page's uri (loosely matched), keeping its anchor.
        assertEquals(URI.create("gng-docs://bundled/Setup%20Guide#power"), source.linkUri(pages.get(0), "Setup_Guide.md#power"));
        // An absolute URI passes through unchanged.
        assertEquals(URI.create("https://example.org/x"), source.linkUri(pages.get(0), "https://example.org/x"));
        // Assets stay inside the bundle.
        assertThrows(IllegalArgumentException.class, () -> source.assetUri(pages.get(0), "../secret.png"));
        assertThrows(IllegalArgumentException.class, () -> source.assetUri(pages.get(0), "//elsewhere/img.png"));
        // Loading a page whose file is absent fails the future; join wraps the IOException in a
        // CompletionException.
        CompletionException missing = assertThrows(CompletionException.class,
            () -> source.load(new Page("Missing", "Missing", URI.create("gng-docs://bundled/Missing"))).join());
        assertInstanceOf(IOException.class, missing.getCause());
    }

    @Test
    void aBadIndexEntryDiscardsTheWholeIndex() throws Exception {
        // The second entry points outside the folder through "../".
        Map<String, String> files = Map.of("/docs/index.json", "{\"pages\":[{\"id\":\"a\",\"file\":\"a.md\"},{\"id\":\"b\",\"file\":\"../b.md\"}]}",
            "/docs/a.md", "a");
        BundledDocumentationSource source = new BundledDocumentationSource(name -> text(files.get(name)), "docs");
        // That one bad entry empties the whole listing, even though a.md ships.
        assertTrue(source.pages().get().pages().isEmpty());
        assertFalse(source.hasPages());
    }

    @Test
    void wikiPagesComeFromThePageListWithHomeFirst() throws Exception {
        List<URI> fetched = new ArrayList<>();
        // The fetch function serves only these two URIs; any other fails with an IOException.
        Map<String, String> pages = Map.of(
            "https://github.com/owner/repo/wiki/_pages", "<div id=\"wiki-pages-box\"><a href=\"/owner/repo/wiki/Zeta\">Zeta</a>"
                + "<a href=\"/owner/repo/wiki/alpha-page\"></a><a href=\"/owner/repo/wiki/_history\">History</a>"
                + "<a href=\"/other/repo/wiki/Elsewhere\">Elsewhere</a></div>",
            "https://raw.githubusercontent.com/wiki/owner/repo/Getting%20Started.md", "# Hello");
        GitHubWikiSource wiki = new GitHubWikiSource(URI.create("https://github.com/owner/repo/wiki/"), uri -> {
            fetched.add(uri);
            String body = pages.get(uri.toString());
            return body == null ? CompletableFuture.failedFuture(new IOException("404"))
                : CompletableFuture.completedFuture(new RemoteResources.Download(body.getBytes(StandardCharsets.UTF_8), "text/html", false));
        });
        // Home comes first although the list has no link to it, alpha-page sorts before Zeta
        // regardless of case, and both _history and the other repository's page are left out.
        assertEquals(List.of("Home", "alpha-page", "Zeta"), wiki.pages().get().pages().stream().map(Page::id).toList());
        // The title of a linked page with empty text is its id with hyphens as spaces.
        assertEquals("alpha page", wiki.pages().get().pages().get(1).title());

        Page page = new Page("Getting Started", "Getting Started", URI.create("https://github.com/owner/repo/wiki/Getting%20Started"));
        // The page body is fetched from the raw host with the space in its name percent-encoded,
        // and its heading parses as "Hello".
        assertEquals("Hello", wiki.load(page).get().document().nodes().get(0).plainText());
        // A link to a .md file becomes the page's wiki URI without the extension, keeping the
        // anchor.
        assertEquals(URI.create("https://github.com/owner/repo/wiki/Setup#install"), wiki.linkUri(page, "Setup.md#install"));
        // Asset paths resolve against the raw host, with the space encoded as %20.
        assertEquals(URI.create("https://raw.githubusercontent.com/wiki/owner/repo/img/a%20b.png"), wiki.assetUri(page, "img/a b.png"));
        // A base URI with no wiki path is refused.
        assertThrows(IllegalArgumentException.class, () -> new GitHubWikiSource(URI.create("https://github.com/owner/repo"), uri -> null));
    }

    @Test
    void aWikiPageNamedWithAColonStaysInsideTheWiki() throws Exception {
        String list = "<div id=\"wiki-pages-box\"><a href=\"/owner/repo/wiki/Setup:Guide\">Setup: Guide</a></div>";
        // The base here has no trailing slash and is still accepted.
        GitHubWikiSource wiki = new GitHubWikiSource(URI.create("https://github.com/owner/repo/wiki"),
            uri -> CompletableFuture.completedFuture(new RemoteResources.Download(list.getBytes(StandardCharsets.UTF_8), "text/html", false)));
        // Index 1 is taken because Home occupies index 0.
        Page page = wiki.pages().get().pages().get(1);
        assertEquals("Setup:Guide", page.id());
        // The colon in the name is not read as a URI scheme, so the page stays under the wiki
        // path.
        assertEquals(URI.create("https://github.com/owner/repo/wiki/Setup:Guide"), page.uri());
    }
}
