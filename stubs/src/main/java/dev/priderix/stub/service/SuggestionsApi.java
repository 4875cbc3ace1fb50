// Stand-in for the Heldix service: friend suggestions (friends of friends).
package dev.priderix.stub.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Suggests friends of friends who allow it ({@code suggestable}), with the number of mutual friends. */
public final class SuggestionsApi {
    private static final int MAX = 20;

    private final HeldixService svc;

    SuggestionsApi(HeldixService svc) {
        this.svc = svc;
        svc.app().get("/v1/friends/suggestions", svc.authed((ctx, me) -> {
            boolean enabled = svc.social.showsSuggestions(me);
            JsonArray list = new JsonArray();
            if (enabled) {
                Map<UUID, Integer> mutual = suggestions(me);
                List<UUID> order = new ArrayList<>(mutual.keySet());
                order.sort((a, b) -> mutual.get(a).equals(mutual.get(b))
                        ? svc.name(a).compareToIgnoreCase(svc.name(b)) : mutual.get(b) - mutual.get(a));
                for (UUID uuid : order.subList(0, Math.min(MAX, order.size()))) {
                    JsonObject json = svc.who(uuid);
                    json.addProperty("mutual", mutual.get(uuid));
                    list.add(json);
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("enabled", enabled);
            reply.add("suggestions", list);
            return reply;
        }));
        svc.app().post("/v1/friends/suggestions/{u}/request", svc.authed((ctx, me) -> {
            UUID target = HeldixService.pathUuid(ctx, "u");
            if (!suggestions(me).containsKey(target)) throw HeldixService.fail(404, "Dieser Vorschlag gilt nicht mehr.");
            svc.social.requestFriend(me, target);
            return svc.social.friendsJson(me);
        }));
    }

    /** Candidates for {@code me} with their count of mutual friends. */
    public Map<UUID, Integer> suggestions(UUID me) {
        synchronized (svc.lock) {
            Map<UUID, Integer> mutual = new HashMap<>();
            SocialApi.Account own = svc.social.account(me);
            for (UUID friend : svc.social.friendsOf(me)) {
                for (UUID candidate : svc.social.friendsOf(friend)) {
                    if (candidate.equals(me) || own.friends.containsKey(candidate) || own.incoming.containsKey(candidate)
                            || own.outgoing.containsKey(candidate) || svc.user(candidate) == null
                            || !svc.social.suggestable(candidate) || svc.messages.blocked(me, candidate))
                        continue;
                    mutual.merge(candidate, 1, Integer::sum);
                }
            }
            return mutual;
        }
    }
}
