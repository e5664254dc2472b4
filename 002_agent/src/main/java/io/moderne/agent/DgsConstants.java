/*
 * Holds string constants naming GraphQL schema types and their fields, with one nested class per
 * type; each class gives the type's schema name in TYPE_NAME and one constant per field holding
 * that field's schema name.
 */
package io.moderne.agent;

public class DgsConstants {


	
	/**
	 * Holds the same value as QUERY.TYPE_NAME.
	 */
	public static final String QUERY_TYPE = "Query";


	public static class QUERY {
		public static final String TYPE_NAME = "Query";
		public static final String ListAstArtifacts = "listAstArtifacts";
	}

	public static class ASTARTIFACT {
		public static final String TYPE_NAME = "AstArtifact";
		public static final String ArtifactRepositoryUrl = "artifactRepositoryUrl";
		public static final String Location = "location";
		public static final String Timestamp = "timestamp";
		public static final String Repository = "repository";
		public static final String Changeset = "changeset";
		public static final String BuildId = "buildId";
	}


	public static class GITHUBREPOSITORY {
		public static final String TYPE_NAME = "GitHubRepository";
		public static final String Origin = "origin";
		public static final String Path = "path";
		public static final String Branch = "branch";
		public static final String Organization = "organization";
		public static final String Name = "name";
		public static final String Ingested = "ingested";
	}


	/**
	 * Has the same fields as GITHUBREPOSITORY, except that project takes the place of
	 * organization.
	 */
	public static class BITBUCKETREPOSITORY {
		public static final String TYPE_NAME = "BitbucketRepository";
		public static final String Origin = "origin";
		public static final String Path = "path";
		public static final String Branch = "branch";
		public static final String Project = "project";
		public static final String Name = "name";
		public static final String Ingested = "ingested";
	}


	/**
	 * Has only origin, path and branch, which both repository types above also define.
	 */
	public static class REPOSITORY {
		public static final String TYPE_NAME = "Repository";
		public static final String Origin = "origin";
		public static final String Path = "path";
		public static final String Branch = "branch";
	}

}
