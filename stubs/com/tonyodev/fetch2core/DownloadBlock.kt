// Stand-in for Fetch2's DownloadBlock, which no registry serves.
package com.tonyodev.fetch2core

interface DownloadBlock
