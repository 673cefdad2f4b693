package galvinix.app.data

import kotlinx.serialization.json.Json

/** The JSON the entities keep their lists in (folder images, candidates, chapters, tags). */
internal val json = Json { ignoreUnknownKeys = true }
