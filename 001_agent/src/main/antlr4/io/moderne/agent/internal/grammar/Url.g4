/*
 * Origins and tool URLs as the agent matches them: an optional scheme, optional user info, a host,
 * an optional numeric port, an optional path starting with "/", then an optional query and
 * fragment. Examples: "https://host:8443/path?q", "ssh://host:7999", "github.com",
 * "host:8080/path", "git@github.com:22".
 *
 * The package comes from this file's directory (antlr4-maven-plugin).
 */
grammar Url;

url
    : (scheme '://')? (userInfo '@')? host (':' port)? path? ('?' query)? ('#' fragmentId)? EOF
    ;

scheme
    : STRING
    ;

userInfo
    : (STRING | DIGITS) (':' (STRING | DIGITS)?)?
    ;

host
    : STRING
    | DIGITS
    | '[' (~']')+ ']'
    ;

port
    : DIGITS
    ;

path
    : '/' (~('?' | '#'))*
    ;

query
    : (~'#')*
    ;

fragmentId
    : .*?
    ;

DIGITS
    : [0-9]+
    ;

STRING
    : [a-zA-Z0-9.\-_~%+!$&'()*,;=]+
    ;

OTHER
    : .
    ;
