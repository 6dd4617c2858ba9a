/*
 * Turns decoded JSON maps into validated friend lists and direct-message threads. Person and
 * Message read fields through AccountJson and pass one combined condition to
 * AccountProtocol.require. Friends and messages also check the state tag and owner of the
 * response, cap list sizes, and reject repeated player or message ids, returning unmodifiable
 * lists.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FriendsProtocol {
	static final class Person {
		final String player;
		final String username;
		final AccountProtocol.Region region;
		final boolean online;

		/**
		 * Online must be a real Boolean: a missing key or a string value fails the instanceof test
		 * before the cast below runs.
		 */
		Person(Object value) throws IOException {
			Map<String, Object> input = AccountJson.object(value);
			player = AccountJson.string(input, "player");
			username = AccountJson.string(input, "username");
			region = AccountProtocol.Region.read(AccountJson.string(input, "region"));
			AccountProtocol.require(
					AccountProtocol.identifier(player) && AccountProtocol.displayName(username) &&
							input.get("online") instanceof Boolean);
			online = (Boolean) input.get("online");
		}
	}

	static final class Friends {
		final List<Person> friends;
		final List<Person> incoming;
		final List<Person> outgoing;

		Friends(Map<String, Object> input, String viewer) throws IOException {
			// equals is called on the constant and on viewer, so a missing key fails the check
			// instead of throwing.
			AccountProtocol.require("friends".equals(input.get("state")) && viewer.equals(input.get("profile")));
			friends = people(input.get("friends"));
			incoming = people(input.get("incoming"));
			outgoing = people(input.get("outgoing"));
			// Each list may hold 100 entries alone, but together they are also capped at 100; 60
			// friends plus 50 incoming fails.
			AccountProtocol.require(friends.size() + incoming.size() + outgoing.size() <= 100);
			// people() only rejects repeats within one list; this shared set also rejects a player
			// found in two lists, and the viewer appearing anywhere.
			Set<String> players = new HashSet<>();
			for (List<Person> group : Arrays.asList(friends, incoming, outgoing)) {
				for (Person person : group) {
					AccountProtocol.require(!person.player.equals(viewer) && players.add(person.player));
				}
			}
		}

		/**
		 * Searches accepted friends only, not pending requests, and returns null when the player
		 * is not among them.
		 */
		Person find(String player) {
			for (Person person : friends) if (person.player.equals(player)) return person;
			return null;
		}
	}

	static final class Message {
		final String id;
		final String player;
		final String name;
		final String text;
		final long sentAt;

		Message(Object value, String viewer, String friend) throws IOException {
			Map<String, Object> input = AccountJson.object(value);
			id = AccountJson.string(input, "id");
			player = AccountJson.string(input, "player");
			name = AccountJson.string(input, "name");
			text = ChatProtocol.checkedText(AccountJson.string(input, "text"));
			sentAt = AccountJson.integer(input, "sent_at", false);
			// Each message must be sent by either the viewer or this thread's friend, with a
			// positive send time.
			AccountProtocol.require(AccountProtocol.identifier(id) &&
					(player.equals(viewer) || player.equals(friend)) &&
					AccountProtocol.displayName(name) && sentAt > 0);
		}
	}

	static List<Message> messages(Map<String, Object> input, String viewer, String friend)
			throws IOException {
		AccountProtocol.require("direct_messages".equals(input.get("state")) &&
				viewer.equals(input.get("profile")) && friend.equals(input.get("friend")));
		Object value = input.get("messages");
		// At most 50 messages, kept in received order; one repeated id rejects the whole thread.
		AccountProtocol.require(value instanceof List && ((List<?>) value).size() <= 50);
		List<Message> messages = new ArrayList<>();
		Set<String> identifiers = new HashSet<>();
		for (Object item : (List<?>) value) {
			Message message = new Message(item, viewer, friend);
			AccountProtocol.require(identifiers.add(message.id));
			messages.add(message);
		}
		return Collections.unmodifiableList(messages);
	}

	private static List<Person> people(Object value) throws IOException {
		// A null or non-list value fails here, so each of the three keys must be present even when
		// empty.
		AccountProtocol.require(value instanceof List && ((List<?>) value).size() <= 100);
		List<Person> people = new ArrayList<>();
		Set<String> players = new HashSet<>();
		for (Object item : (List<?>) value) {
			Person person = new Person(item);
			AccountProtocol.require(players.add(person.player));
			people.add(person);
		}
		return Collections.unmodifiableList(people);
	}
}
