// Stand-in for Fetch2's OkHttp downloader, which no registry serves: it holds the client that Fetch uses.
package com.tonyodev.fetch2okhttp

import okhttp3.OkHttpClient

class OkHttpDownloader(val client: OkHttpClient)
