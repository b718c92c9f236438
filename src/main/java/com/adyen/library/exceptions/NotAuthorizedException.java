package com.adyen.library.exceptions;

public class NotAuthorizedException extends Exception {
}
