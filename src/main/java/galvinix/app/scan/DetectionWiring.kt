package galvinix.app.scan

import galvinix.core.DetectionService
import galvinix.core.discover.Http
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.llm.Llm
import galvinix.core.discover.llm.LlmClient
import galvinix.core.discover.sources.DefaultSources
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.DiscoveryFile

/**
 * Builds a [DetectionService].
 *
 * A [Llm] client is added only when a non-blank OpenRouter key is given. With no HTTP at all
 * the service is built without HTTP, LLM or sources.
 */
object DetectionWiring {

    fun service(
        http: Http?,
        openRouterKey: String?,
        policy: SearchPolicy,
        confirmed: ConfirmedFile = ConfirmedFile(),
        previousDiscovery: DiscoveryFile? = null,
        refresh: Boolean = false,
        verifyResolved: Boolean = false,
    ): DetectionService {
        // Without HTTP nothing can be fetched, so the HTTP client, LLM and sources are left at the
        // service's defaults.
        if (http == null) {
            return DetectionService(
                confirmed = confirmed,
                previousDiscovery = previousDiscovery,
                refresh = refresh,
                verifyResolved = verifyResolved,
                searchPolicy = policy,
            )
        }
        // A key that is null, empty or only whitespace gives no client, so the service runs
        // without an LLM. A key with surrounding whitespace is passed on trimmed.
        val llm = openRouterKey?.trim()?.takeIf { it.isNotEmpty() }?.let { key ->
            LlmClient(http, key, models = LlmClient.DEFAULT_MODELS)
        }
        return DetectionService(
            http = http,
            llm = llm,
            // The sources chosen for the search policy.
            sources = DefaultSources.forPolicy(policy),
            confirmed = confirmed,
            previousDiscovery = previousDiscovery,
            refresh = refresh,
            verifyResolved = verifyResolved,
            searchPolicy = policy,
        )
    }
}
