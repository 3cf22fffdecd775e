/*
 * Reads a GitHub wiki through the injected fetch function. pages() scrapes links from the wiki's
 * _pages listing, falling back to the wiki home page, and follows pagination and include-fragment
 * links recursively, merging each result into one sorted index. Page URIs point at the github.com
 * wiki pages, while load and assetUri read raw files under raw.githubusercontent.com. linkUri maps
 * links to .md files back onto wiki page URLs.
 */
package com.solraro.gadgetsandgizmos.lib.documentation;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class GitHubWikiSource implements DocumentationSource {
    private final URI root, rawRoot;
    private final Function<URI, CompletableFuture<RemoteResources.Download>> fetch;

    public GitHubWikiSource(URI wiki) {
        this(wiki, new RemoteResources());
    }

    public GitHubWikiSource(URI wiki, RemoteResources resources) {
        // Every fetch made through this constructor is capped at 2 MiB.
        this(wiki, uri -> resources.fetch(uri, 2 * 1024 * 1024));
    }

    public GitHubWikiSource(URI wiki, Function<URI, CompletableFuture<RemoteResources.Download>> fetch) {
        String path = wiki.getPath().replaceAll("/+$", "");
        // Trailing slashes are dropped first, then exactly owner/repo/wiki is required:
        // ".../a/b/wiki/" passes, ".../a/b/wiki/Home" is rejected. The scheme is not checked and
        // root is always rebuilt as https.
        if (!"github.com".equalsIgnoreCase(wiki.getHost()) || !path.matches("/[^/]+/[^/]+/wiki")) throw new IllegalArgumentException("Expected a GitHub wiki root");
        root = URI.create("https://github.com" + path + "/");
        // Raw wiki files live under /wiki/<owner>/<repo>/, so drop the trailing "/wiki"
        rawRoot = URI.create("https://raw.githubusercontent.com/wiki" + path.substring(0, path.length() - 5) + "/");
        this.fetch = Objects.requireNonNull(fetch);
    }

    @Override
    public CompletableFuture<Index> pages() {
        // If the _pages listing fails, either through the fetch or because it has no recognised
        // list container, the wiki root is scraped instead with a fresh visited set.
        return pageIndex(root.resolve("_pages"), new HashSet<>()).exceptionallyCompose(error -> pageIndex(root, new HashSet<>()));
    }

    private CompletableFuture<Index> pageIndex(URI uri, Set<URI> visited) {
        // visited is shared by the whole recursion of one pages() call; it stops cycles and caps
        // the crawl at 64 distinct URIs, returning an empty index rather than failing.
        if (visited.size() >= 64 || !visited.add(uri)) return CompletableFuture.completedFuture(new Index(List.of(), false));
        return fetch.apply(uri).thenCompose(download -> {
            Document html = Jsoup.parse(download.text(), root.toString());
            Element list = html.selectFirst("#wiki-pages-box");
            if (list == null) list = html.selectFirst("#wiki-content");
            // The whole body is used only for fragment and pagination pages; the root and _pages
            // must contain a known container or the lookup fails.
            if (list == null && !uri.equals(root) && !uri.getPath().endsWith("/_pages")) list = html.body();
            if (list == null) return CompletableFuture.failedFuture(new IllegalStateException("Wiki page list is unavailable"));
            LinkedHashMap<String, Page> pages = new LinkedHashMap<>();
            // Home is always listed, even when unlinked, and putIfAbsent in collectPages keeps
            // this entry over any scraped one.
            pages.put("Home", new Page("Home", "Home", root.resolve("Home")));
            collectPages(list, pages);
            ArrayList<URI> next = new ArrayList<>();
            for (Element link : html.select("a[rel=next][href], .paginate-container a.next_page[href]")) {
                URI target = uri.resolve(link.attr("href"));
                // Only pagination links on the same host that point back at the _pages path are
                // followed.
                if (target.getHost().equals(root.getHost()) && target.getPath().equals(root.resolve("_pages").getPath())) next.add(target);
            }
            // Lazy-loaded fragments are followed only when their absolute src refers to a wiki
            // page list.
            for (Element fragment : list.select("include-fragment[src]")) {
                String target = fragment.absUrl("src");
                if (!target.contains("/wiki-pages") && !target.contains("/wiki/_pages")) continue;
                next.add(URI.create(target));
            }
            CompletableFuture<Index> result = CompletableFuture.completedFuture(new Index(List.copyOf(pages.values()), download.stale()));
            for (URI target : next) {
                // Follow-up pages are fetched one after another; on a duplicate id the earlier
                // page wins, and the result is stale if any part was stale.
                result = result.thenCompose(prev -> pageIndex(target, visited).thenApply(extra -> {
                    LinkedHashMap<String, Page> merged = new LinkedHashMap<>();
                    for (Page page : prev.pages()) merged.put(page.id(), page);
                    for (Page page : extra.pages()) merged.putIfAbsent(page.id(), page);
                    return new Index(List.copyOf(merged.values()), prev.stale() || extra.stale());
                }));
            }
            // Home first, then the rest by title
            return result.thenApply(index -> new Index(index.pages().stream().sorted(Comparator.comparing((Page page) -> !page.id().equals("Home")).thenComparing(Page::title, String.CASE_INSENSITIVE_ORDER)).toList(), index.stale()));
        });
    }

    private void collectPages(Element element, LinkedHashMap<String, Page> pages) {
        for (Element link : element.select("a[href]")) {
            URI uri;
            // A malformed href is skipped instead of failing the whole listing.
            try { uri = root.resolve(link.attr("href")); } catch (IllegalArgumentException ex) { continue; }
            if (!root.getHost().equalsIgnoreCase(uri.getHost()) || !uri.getPath().startsWith(root.getPath())) continue;
            String encoded = uri.getRawPath().substring(root.getRawPath().length());
            // Skips the wiki root itself, nested paths and underscore-prefixed special pages such
            // as _pages.
            if (encoded.isEmpty() || encoded.contains("/") || encoded.startsWith("_")) continue;
            // "+" is protected before decoding because URLDecoder turns it into a space: "A+B"
            // becomes "A%2BB" and decodes back to "A+B".
            String id = URLDecoder.decode(encoded.replace("+", "%2B"), StandardCharsets.UTF_8);
            String title = link.text().strip();
            // The "./" prefix keeps a name with a colon from being parsed as a URI scheme.
            pages.putIfAbsent(id, new Page(id, title.isEmpty() ? id.replace('-', ' ') : title, root.resolve("./" + encoded)));
        }
    }

    @Override
    public CompletableFuture<Content> load(Page page) {
        // The id is re-encoded for the raw file name: "Getting Started" fetches rawRoot +
        // "Getting%20Started.md".
        URI raw = rawRoot.resolve(encode(page.id()) + ".md");
        return fetch.apply(raw).thenApply(download -> new Content(page, MarkdownDocument.parse(download.text()), download.stale()));
    }

    @Override
    public URI assetUri(Page page, String target) {
        // Asset targets resolve against the raw root whatever page refers to them.
        return rawRoot.resolve(target.replace(" ", "%20"));
    }

    @Override
    public URI linkUri(Page page, String target) {
        URI uri = page.uri().resolve(target.replace(" ", "%20"));
        // Only same-host links under the wiki root whose path ends in .md are rewritten; getPath
        // excludes the fragment, so "Setup.md#install" qualifies.
        if (uri.getHost() == null || !uri.getHost().equalsIgnoreCase(root.getHost()) || !uri.getPath().startsWith(root.getPath()) || !uri.getPath().endsWith(".md")) return uri;
        String value = uri.toString();
        // ".md" is removed only before a fragment or at the end: ".../wiki/Setup.md#install"
        // becomes ".../wiki/Setup#install".
        return URI.create(value.replaceFirst("\\.md(?=#|$)", ""));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
