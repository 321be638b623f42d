// Stands in for the Elasticsearch-Perforce protect plugin; it does nothing.
package com.telsalix.elastic;

import org.opensearch.plugins.Plugin;

public class P4FilterPlugin extends Plugin {
}
