package com.qualefen.robotlog;

interface IClient {
}
